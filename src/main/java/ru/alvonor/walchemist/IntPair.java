/*
 * Holds an immutable pair of ints and implements equality, hashing and two key-packing methods,
 * obtaining every component value and computed result from lazily linked dynamic call sites
 * instead of reading the fields directly. Each site is created by invoking a static bootstrap
 * method on BootstrapHost and cached in a shared ten-cell array, where cell 1 holds the bootstrap
 * handle itself and the other cells hold call sites. A linking failure is cached as well, so every
 * later call through that cell rethrows the same error. The static initializer must fill the
 * constants table before any method reads it.
 */
package ru.alvonor.walchemist;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class IntPair {
    private final int first;
    private final int second;
    /**
     * Filled once by initConstants: indices 0 and 1 act as true and false, 2 is the hash
     * multiplier 31, and 3 to 5 are the shift distances 48, 16 and 32.
     */
    private static int[] constants;

    static {
        IntPair.initConstants();
    }

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object other) {
        try {
            // The same key is passed to every dynamic call made during this comparison, each
            // paired with its own id.
            long key = 58635665619882L;
            boolean guard = IntPair.guard(4317101854164900759L, key);
            Object subject = this;
            // A false guard selects the full comparison: identity short-circuits to true, and
            // later steps check the argument itself.
            if (IntPair.isZero(guard ? 1 : 0)) {
                if (IntPair.isSame(this, other)) {
                    return constants[0] != 0;
                }
                subject = other;
            }
            // Null subject means false, so equals(null) returns false on the comparison path.
            if (!IntPair.nonNull(subject)) {
                return constants[1] != 0;
            }
            Object[] args = BootstrapHost.arguments();
            // InvocationTargetException is unwrapped below so callers see the invoked method's own
            // exception, not the reflective wrapper.
            Method classMethod = BootstrapHost.resolveMethod(4263594426994225370L, key);
            Object candidate;
            try {
                candidate = classMethod.invoke(this, args);
            } catch (InvocationTargetException e) {
                throw e.getTargetException();
            }
            if (IntPair.isZero(guard ? 1 : 0)) {
                Class otherClass;
                try {
                    otherClass = (Class) classMethod.invoke(other, args);
                } catch (InvocationTargetException e) {
                    throw e.getTargetException();
                }
                // Reference comparison of the two invocation results; different results end the
                // comparison with false.
                if (IntPair.notSame(candidate, otherClass)) {
                    return constants[1] != 0;
                }
                candidate = other;
            }
            // On the comparison path candidate has just been set to other, so this cast is of the
            // argument.
            IntPair otherPair = (IntPair) candidate;
            int value = IntPair.readFirst(this, 4293055869937859634L, key);
            if (!IntPair.isZero(guard ? 1 : 0)) {
                // When the guard is true, the answer is the low bit of the first value instead of
                // a comparison.
                return (value & 1) != 0;
            }
            // First components are compared before second ones; only two equal pairs reach the
            // true return.
            if (IntPair.intsEqual(value, IntPair.readFirstOther(otherPair, 4293055869937859634L, key))) {
                value = IntPair.readSecond(this, 4319183800039232976L, key);
                if (!IntPair.isZero(guard ? 1 : 0)) {
                    return (value & 1) != 0;
                }
                if (IntPair.intsEqual(value, IntPair.readSecondOther(otherPair, 4319183800039232976L, key))) {
                    return constants[0] != 0;
                }
            }
            value = constants[1];
            return (value & 1) != 0;
        } catch (Throwable thrown) {
            // Rethrows any Throwable, checked ones included, without wrapping it.
            throw IntPair.rethrow(thrown);
        }
    }

    @Override
    public int hashCode() {
        long key = 136607544451828L;
        int n = IntPair.hashFirst(this, 2507861757517702508L, key);
        // Combines both parts as 31 * first + second in wrapping int arithmetic, e.g. parts 2 and
        // 5 give 67.
        return constants[2] * n + IntPair.hashSecond(this, 2499105965385305230L, key);
    }

    public int mix(short firstKey, long secondKey) {
        // Packs firstKey into bits 48 to 63 and the low 48 bits of secondKey below it; firstKey 1
        // with secondKey -1 gives 0x0001FFFFFFFFFFFF, because the sign-extension bits shift out.
        long key = ((long) firstKey << constants[3]) | ((secondKey << constants[4]) >>> constants[4]);
        return IntPair.mixSite(this, 8529812725447684606L, key);
    }

    public int mix3(short firstKey, short secondKey, int thirdKey) {
        // Packs firstKey into bits 48 to 63, secondKey into bits 32 to 47 and thirdKey into bits 0
        // to 31; keys 1, 2, 3 give 0x0001000200000003.
        long key = ((long) firstKey << constants[3]) | (((long) secondKey << constants[3]) >>> constants[4]) | (((long) thirdKey << constants[5]) >>> constants[5]);
        return IntPair.mix3Site(this, -177937637844446297L, key);
    }

    public static IntPair of(int first, int second) {
        return new IntPair(first, second);
    }

    private static void initConstants() {
        constants = new int[6];
        constants[0] = 1;
        constants[1] = 0;
        constants[2] = 31;
        constants[3] = 48;
        constants[4] = 16;
        constants[5] = 32;
    }

    private static boolean intsEqual(int n, int n2) {
        return n == n2;
    }

    private static boolean notSame(Object object, Object object2) {
        return object != object2;
    }

    private static boolean isSame(Object object, Object object2) {
        return object == object2;
    }

    private static boolean nonNull(Object object) {
        return object != null;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    /**
     * The cast to a type variable is unchecked, so the throwable leaves unchanged; the
     * RuntimeException return type only lets callers write throw in expression position.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Each call site below is linked lazily through the bootstrap method and cached in its own cell.
    private static boolean guard(long id, long key) {
        // Cell 0 is reserved for this boolean site.
        Linkage linked = Linkage.cache.get(0);
        if (linked == null) {
            try {
                // If two threads link at once, put keeps whichever result was stored first, and
                // both use that one.
                linked = Linkage.put(0, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "n", guardType()), null);
            } catch (LinkageError error) {
                linked = Linkage.put(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call types to equal guardType exactly, hence the
            // boolean cast and the two long arguments.
            return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.propagate(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cache.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the bootstrap handle that every call site here is built from.
                linked = Linkage.put(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into matching LinkageError subclasses so
                // they can be cached and rethrown like the other failures.
                linked = Linkage.put(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.put(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType guardType() {
        Class<?>[] parameters = {long.class, long.class};
        return MethodType.methodType(boolean.class, parameters);
    }

    private static MethodType intSiteType() {
        Class<?>[] parameters = {IntPair.class, long.class, long.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static int readFirst(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(2, owner, id, key);
    }

    private static int readFirstOther(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(3, owner, id, key);
    }

    private static int readSecond(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(4, owner, id, key);
    }

    private static int readSecondOther(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(5, owner, id, key);
    }

    private static int hashFirst(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(6, owner, id, key);
    }

    private static int hashSecond(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(7, owner, id, key);
    }

    private static int mixSite(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(8, owner, id, key);
    }

    private static int mix3Site(IntPair owner, long id, long key) {
        return IntPair.invokeIntSite(9, owner, id, key);
    }

    /**
     * Cells 2 to 9 each hold an independent site of the same type, so the wrappers above share
     * this code but never share a linked target.
     */
    private static int invokeIntSite(int cell, IntPair owner, long id, long key) {
        Linkage linked = Linkage.cache.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.put(cell, Linkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u00cc", intSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.put(cell, null, error);
            }
        }
        try {
            // The int cast and the argument types must match intSiteType exactly or invokeExact
            // fails.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(owner, id, key);
        } catch (Throwable thrown) {
            throw Linkage.propagate(thrown);
        }
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Ten cells, indexed 0 to 9, one for each lazily linked value used by the enclosing class.
         */
        static final AtomicReferenceArray<Linkage> cache = new AtomicReferenceArray(10);

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage put(int n, Object object, LinkageError linkageError) {
            // The cell is only written while it is empty, and the read afterwards returns the
            // winner of any race rather than the caller's own instance.
            Linkage.cache.compareAndSet(n, null, new Linkage(object, linkageError));
            return cache.get(n);
        }

        Object get() {
            // A cached failure is thrown on every access instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object bootstrapSite(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object candidate = methodHandle.invokeWithArguments(objectArray);
                if (!(candidate instanceof CallSite)) throw new ClassCastException();
                // The site is accepted only if its target type equals the requested type, which is
                // the third bootstrap argument.
                if (((CallSite)candidate).getTarget().type().equals(objectArray[2])) return candidate;
                throw new WrongMethodTypeException();
            }
            catch (Error error) {
                // Errors, including a LinkageError from the bootstrap, pass through unwrapped;
                // other throwables, such as the cast and type-mismatch exceptions above, become
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object bootstrapConstant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError already present as the cause is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
            // Same unchecked rethrow as in the enclosing class, used by the call paths to
            // propagate target exceptions unwrapped.
            throw (T) throwable;
        }
    }
}
