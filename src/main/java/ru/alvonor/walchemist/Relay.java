/*
 * Holds a target class and a Consumer handler and forwards payloads to that handler, doing every
 * bind and read through dynamic call sites rather than direct field access. The constructor packs
 * three keys into one long and binds the class, then the handler. dispatch packs its keys in a
 * different layout, reads the handler back and hands it the payload. resolveClass reads the class
 * back. Each site is linked lazily through BootstrapHost's static method a, and its call site or
 * linkage failure is cached in one of six LinkageCell slots that all instances share.
 */
package ru.alvonor.walchemist;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

public class Relay {

    private Class targetClass;
    private Consumer handler;
    /**
     * Filled once by the static initializer before any constructor or method can run; every
     * key-packing expression indexes into it.
     */
    private static int[] shifts;

    static {
        initShifts();
    }

    /**
     * Because << and >>> bind tighter than |, the shifts 48, 32 and 16 place firstKey in bits
     * 48–63, secondKey in bits 16–47 and thirdKey in bits 0–15; for example, keys 1, 2 and 3 give
     * 0x0001000000020003.
     */
    public Relay(short firstKey, Class targetClass, int secondKey, Consumer handler, char thirdKey) {
        // Packs the extra arguments into the key passed to each dynamic call site.
        long key = (long) firstKey << shifts[0] |
                (long) secondKey << shifts[1] >>> shifts[2] |
                (long) thirdKey << shifts[0] >>> shifts[0];
        // Binds the class before the handler, and both calls carry the same key with different
        // ids.
        bindTargetClass( this, targetClass, -7561850150585727687L, key);
        bindHandler( this, handler, -7543413381327446861L, key);
    }

    /**
     * Uses another layout: firstKey<<56 fills bits 56–63, secondKey<<32>>>8 lands in bits 8–39,
     * and thirdKey<<40>>>40 keeps thirdKey's low 24 bits; for example, 1, 0 and 5 give
     * 0x0100000000000005.
     */
    public void dispatch(byte firstKey, int secondKey, int thirdKey, Object payload) {
        long key  = (long) firstKey << shifts[3] |
                (long) secondKey << shifts[1] >>> shifts[4] |
                (long) thirdKey << shifts[5] >>> shifts[5];
        // Reads the handler through its own site first, then passes it with the payload to the
        // dispatch site under the same key.
        dispatchHandler( readHandler( this, -6781177335031027193L, key), payload, -6791991377292305975L, key);
    }

    /**
     * Packs the same layout as the constructor.
     */
    public Class resolveClass(char firstKey, int secondKey, short thirdKey) {
        long key = (long) firstKey << shifts[0] |
                (long) secondKey << shifts[1] >>> shifts[2] |
                (long) thirdKey << shifts[0] >>> shifts[0];
        return readTargetClass( this, 8454657840009275235L, key);
    }

    /**
     * Evaluates to 48, 32, 16, 56, 8 and 40. Since + binds tighter than ^, shifts[1] works out as
     * 145 ^ 177 = 32.
     */
    private static void initShifts() {
        shifts = new int[6];
        shifts[0] = 0x20 ^ 0x10;
        shifts[1] = 89 + 89 - 147 + 114 ^ 69 + 143 - 136 + 101;
        shifts[2] = 2 + 100 - 50 + 110 ^ 88 + 26 - -40 + 24;
        shifts[3] = 0x4c ^ 0x74;
        shifts[4] = 0xdf ^ 0xb7 ^ (0x14 ^ 0x74);
        shifts[5] = 0x89 ^ 0xa1;
    }

    /**
     * Links slot 0 on first use, then calls the site's target with exactly (Relay, Class, long,
     * long) returning void, matching bindTargetClassType. invokeExact throws
     * WrongMethodTypeException if the argument types here and that MethodType ever differ.
     */
    private static void bindTargetClass(Relay relay, Class targetClass, long id, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null)
            try {
                linked = LinkageCell.keep(0, LinkageCell.site( bootstrapHandle(), MethodHandles.lookup(), "\u00d3", bindTargetClassType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(relay, targetClass, id, key);
        } catch (Throwable throwable) {
            // Rethrows any failure as it is, checked or not, without wrapping.
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it in slot 1. A reflective failure is mapped
     * to the matching LinkageError, and that cached error is thrown again on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked != null) {
            return (MethodHandle) linked.get();
        }
        try {
            linked = LinkageCell.keep( 1, MethodHandles.lookup().findStatic( BootstrapHost.class, "a", bootstrapType()), null);
        } catch (ReflectiveOperationException reflectiveOperationException) {
            linked = LinkageCell.keep( 1, null, LinkageCell.failure(reflectiveOperationException));
        } catch (LinkageError linkageError) {
            linked = LinkageCell.keep(1, null, linkageError);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds the standard bootstrap shape (Lookup, String, MethodType) returning CallSite, which
     * site relies on when it passes its arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType( CallSite.class, parameters);
    }

    private static MethodType bindTargetClassType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = Relay.class;
        parameters[1] = Class.class;
        parameters[2] = long.class;
        parameters[3] = long.class;
        return MethodType.methodType( Void.TYPE, parameters);
    }


    /**
     * Follows the same pattern as bindTargetClass, using slot 2, the same name string, and a
     * Consumer in place of the Class.
     */
    private static void bindHandler(Relay relay, Consumer handler, long id, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null)
            try {
                linked = LinkageCell.keep( 2, LinkageCell.site( bootstrapHandle(), MethodHandles.lookup(), "\u00d3", bindHandlerType()), null);
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep( 2, null, linkageError);
            }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(relay, handler, id, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType bindHandlerType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = Relay.class;
        parameters[1] = Consumer.class;
        parameters[2] = long.class;
        parameters[3] = long.class;
        return MethodType.methodType( Void.TYPE, parameters);
    }

    /**
     * Uses slot 3 and its own name string; its call type (Consumer, Object, long, long) returning
     * void must match dispatchHandlerType exactly.
     */
    private static void dispatchHandler(Consumer handler, Object payload, long id, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site( bootstrapHandle(), MethodHandles.lookup(), "\u00c5", dispatchHandlerType()), null);
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep( 3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(handler, payload, id, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType dispatchHandlerType() {
        Class<?>[] parameters = new Class[4];
        parameters[0] = java.util.function.Consumer.class;
        parameters[1] = Object.class;
        parameters[2] = long.class;
        parameters[3] = long.class;
        return MethodType.methodType( Void.TYPE, parameters);
    }

    /**
     * Uses slot 4. The (Consumer) cast on invokeExact sets the call's return type, so removing it
     * would mismatch readHandlerType.
     */
    private static Consumer readHandler(Relay relay, long id, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site( bootstrapHandle(), MethodHandles.lookup(), "\u00cc", readHandlerType()), null);
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep( 4, null, linkageError);
            }
        }
        try {
            return (Consumer) ((CallSite) linked.get()).getTarget().invokeExact(relay, id, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType readHandlerType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = Relay.class;
        parameters[1] = long.class;
        parameters[2] = long.class;
        return MethodType.methodType( java.util.function.Consumer.class, parameters);
    }

    /**
     * Uses slot 5 and the same name string as readHandler, but its return type is Class, so the
     * two sites are linked separately.
     */
    private static Class readTargetClass(Relay relay, long id, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site( bootstrapHandle(), MethodHandles.lookup(), "\u00cc", readTargetClassType()), null);
            } catch (LinkageError linkageError) {
                linked = LinkageCell.keep( 5, null, linkageError);
            }
        }
        try {
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(relay, id, key);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodType readTargetClassType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = Relay.class;
        parameters[1] = long.class;
        parameters[2] = long.class;
        return MethodType.methodType( Class.class, parameters);
    }

    // Caches the result or failure of linking each dynamic call site.
    private static final class LinkageCell {
        /**
         * Holds one slot per site: 0 binds the class, 1 holds the bootstrap handle, 2 binds the
         * handler, 3 dispatches, 4 reads the handler and 5 reads the class. The length must cover
         * the highest index used.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);

        /**
         * Every keep call supplies either a value with a null error or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. If two threads link at once, the losing
         * thread's cell is dropped and both get the first one stored.
         */
        static LinkageCell keep(int index, Object value, LinkageError error) {
            LinkageCell cell = new LinkageCell(value, error);
            cells.compareAndSet(index, null, cell);
            return cells.get(index);
        }

        /**
         * A cached failure is thrown on each use, so a site that failed to link is never linked
         * again.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Receives args as (lookup, name, type). The result must be a CallSite whose target type
         * equals args[2], otherwise a ClassCastException or WrongMethodTypeException is raised,
         * and like any non-Error throwable it is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                else if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first. It calls the
         * bootstrap, then passes the result through an identity handle of type args[2], which
         * casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message
         * and that exception as its cause. An exception whose cause is already a LinkageError
         * yields that cause directly, and any other type falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError mapped;

            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            mapped = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException)
                mapped = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                mapped = new NoSuchFieldError(cause.getMessage());
            mapped.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return mapped;
        }

        /**
         * T is inferred as RuntimeException at each call, so the compiler allows rethrowing any
         * Throwable unwrapped. The return type only lets callers write throw pass(...), and the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }
    }
}
