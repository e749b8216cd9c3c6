/*
 * Declares an inventory handler contract whose default fill method walks the entries of a map and
 * writes item stacks into a Bukkit inventory. Fill packs its byte and two int arguments into one
 * long key, derives three smaller values from it, and sends each map, iterator, inventory and item
 * step through a static helper instead of calling it directly. Each helper links a call site once
 * through a bootstrap handle looked up on BootstrapHost and caches the site, or its linkage error,
 * in a twelve-slot array shared through CallSiteLinkage. It then invokes the site's target with a
 * fixed id plus the key.
 */
package ru.alvonor.walchemist;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Implementers supply click handling and matching, while fill is shared and depends on the static
 * linkage helpers below.
 */
public interface InventoryPlacer {
    void handleClick(BrewingMenu plugin, short firstKey, Player player, short secondKey, int thirdKey);

    public boolean matches(char firstKey, long secondKey, InventoryType type);

    default public void fill(Inventory inventory, byte firstKey, Map<Integer, ItemRecipe> items, int secondKey, int thirdKey) {
        // the byte and the two ints together form the key that the linked call sites expect
        long key = (long) firstKey << 56 | (long) secondKey << 32 >>> 8 | (long) thirdKey << 40 >>> 40;
        // The key holds firstKey's low eight bits in bits 56 to 63, secondKey in bits 24 to 55 and
        // the low 24 bits of thirdKey in bits 0 to 23, so firstKey 1, secondKey 2 and thirdKey 3
        // give 0x0100000002000003.
        long derived = key ^ 0x4408f847800dL;
        // high takes bits 32 to 63 of derived, mid bits 16 to 31 and low bits 0 to 15, so mid and
        // low each fit the 16-bit char parameters of buildItem without loss.
        int high = (int) (derived >>> 32);
        int mid = (int) (derived << 32 >>> 48);
        int low = (int) (derived << 48 >>> 48);
        // A zero flowFlag starts in state 1, which first asks the iterator for an entry; the entry
        // branch of state 0 only runs while flowFlag is zero.
        int flowFlag = InventoryPlacer.flagSite(127503175430490524L, key);
        // The entry set and its iterator are fetched once, through cells 3 and 2, and every later
        // hasNext and nextEntry call works on this same iterator.
        Iterator iterator = InventoryPlacer.entryIterator(InventoryPlacer.entrySetOf(items, 106017318381525914L, key), 107519059839905955L, key);
        IllegalStateException failure;
        int state;
        try {
            if (!InventoryPlacer.isNonZero(flowFlag)) {
                state = 1;
            } else {
                state = 0;
            }
        } catch (IllegalStateException caught) {
            throw caught;
        }
        // State 1 skips the labelled block and checks hasNext, moving to state 0 when an entry
        // remains; state 0 consumes one entry and returns to state 1. With flowFlag 0 and
        // secondKey 5, a two-entry map runs hasNext, entry, hasNext, entry, hasNext, then returns.
        outer: while (true) {
            check: {
                if (state == 0) {
                    try {
                        if (!InventoryPlacer.isZero(flowFlag)) {
                            break check;
                        }
                    } catch (IllegalStateException caught) {
                        // The stored exception ends the outer loop and is thrown after it.
                        failure = caught;
                        break;
                    }
                    "".length();
                    // A value ANDed with its own complement is zero, so this never equals three
                    // and the return is not taken.
                    if (((0xb1 ^ 0xbe) & ~(0xb1 ^ 0xbe)) == "   ".length()) {
                        return;
                    }
                    // The cast means a target that returns anything other than a Map.Entry fails
                    // here with ClassCastException.
                    Map.Entry entry = (Map.Entry) InventoryPlacer.nextEntry(iterator, 82700347542453092L, key);
                    try {
                        // Entries are written only when secondKey is positive; otherwise the entry
                        // is consumed and nothing changes in the inventory.
                        if (InventoryPlacer.isPositive(secondKey)) {
                            // A null result from cell 5 skips the entry without touching the
                            // inventory.
                            if (!InventoryPlacer.isNotNull(InventoryPlacer.entryValue(entry, 83236135474281093L, key))) {
                                state = 1;
                                continue;
                            }
                            // Arguments are evaluated left to right, so the slot is unboxed from
                            // the entry's Integer before buildItem runs with high, mid and low; a
                            // wrong type from either entry lookup throws ClassCastException before
                            // setStack.
                            InventoryPlacer.setStack(inventory,
                                    InventoryPlacer.unboxSlot((Integer) InventoryPlacer.entryKey(entry, 107607636738119253L, key), 99311415558412598L, key),
                                    InventoryPlacer.buildItem((ItemRecipe) InventoryPlacer.entryRecipe(entry, 83236135474281093L, key), high, (char) mid, (char) low,
                                    103109240418130442L, key), 105807382049366509L, key);
                        }
                    } catch (IllegalStateException caught) {
                        throw caught;
                    }
                    "".length();
                    // Each side reduces to a value ANDed with its complement, so both are zero, 0
                    // < 0 is false and control moves on to state 1.
                    if (((0x30 ^ 6 ^ (0xec ^ 0xb9)) & (0x5d ^ 0x1f ^ (0x4d ^ 0x6c) ^ -" ".length()))
                            < ((0xbf ^ 0xa6 ^ (0x4d ^ 0xf)) & (66 + 161 - 17 + 18 ^ 16 + 161 - -8 + 6 ^ -" ".length()))) {
                        return;
                    }
                    state = 1;
                    continue;
                }
            }
            // Once the iterator is exhausted with flowFlag 0 and secondKey not negative, the inner
            // loop returns; when an entry remains, control falls through to state 0.
            int hasMore = InventoryPlacer.hasNext(iterator, 86020970609279774L, key) ? 1 : 0;
            while (InventoryPlacer.isZero(hasMore)) {
                hasMore = flowFlag;
                if (InventoryPlacer.isNonNegative(secondKey)) {
                    if (InventoryPlacer.isZero(hasMore)) {
                        return;
                    }
                    state = 1;
                    continue outer;
                }
            }
            state = 0;
        }
        throw failure;
    }

    private static boolean isNotNull(Object object) {
        return object != null;
    }

    private static boolean isNonZero(int n) {
        return n != 0;
    }

    private static boolean isZero(int n) {
        return n == 0;
    }

    /**
     * isNonNegative admits zero while isPositive does not, so secondKey 0 ends the walk normally
     * but never writes a stack.
     */
    private static boolean isNonNegative(int n) {
        return n >= 0;
    }

    private static boolean isPositive(int n) {
        return n > 0;
    }

    /**
     * Links cell 0 on first use with type (long,long)int; the int cast makes invokeExact ask for
     * exactly that type, which site has already checked against the target.
     */
    static int flagSite(long id, long key) {
        // If two threads link at once, keep stores only the first cell and both threads use it, so
        // the bootstrap may run twice but only one site is kept.
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "n", InventoryPlacer.flagType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // A stored LinkageError thrown by get lands in this catch and is rethrown unchanged
            // through pass, as is any throwable from the target.
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Every site helper calls this before linking, so a failure here becomes both cell 1's stored
     * error and the stored error of the helper's own cell.
     */
    static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", InventoryPlacer.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // ReflectiveOperationException is not a LinkageError, so failure converts it
                // before it is stored.
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The order must match what site receives after the handle: the caller's lookup, the site
     * name, then the method type.
     */
    static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    static MethodType flagType() {
        Class<?>[] parameters = new Class[]{Long.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    /**
     * Cell 2 follows flagSite's pattern; casting to Iterator fixes the invokeExact return type so
     * it equals entryIteratorType, and any other cast would throw WrongMethodTypeException.
     */
    static Iterator entryIterator(Set items, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.entryIteratorType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (Iterator) ((CallSite) cell.get()).getTarget().invokeExact(items, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType entryIteratorType() {
        Class<?>[] parameters = new Class[]{Set.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Iterator.class, parameters);
    }

    /**
     * Cell 3 links with type (Map,long,long)Set and is the first step fill takes on its map
     * argument.
     */
    static Set entrySetOf(Map items, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.entrySetOfType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (Set) ((CallSite) cell.get()).getTarget().invokeExact(items, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType entrySetOfType() {
        Class<?>[] parameters = new Class[]{Map.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Set.class, parameters);
    }

    /**
     * Cell 4 needs no cast because nextEntryType already returns Object.
     */
    static Object nextEntry(Iterator iterator, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.nextEntryType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return ((CallSite) cell.get()).getTarget().invokeExact(iterator, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType nextEntryType() {
        Class<?>[] parameters = new Class[]{Iterator.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cells 5, 8 and 10 all use entryObjectType, but each keeps its own cell, so each is linked
     * and may resolve separately.
     */
    static Object entryValue(Map.Entry entry, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(5, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.entryObjectType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) cell.get()).getTarget().invokeExact(entry, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType entryObjectType() {
        Class<?>[] parameters = new Class[]{Map.Entry.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * invokeExact is called as a statement, so its expected return type is void, matching
     * setStackType.
     */
    static void setStack(Inventory inventory, int slot, ItemStack stack, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(6, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.setStackType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(inventory, slot, stack, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType setStackType() {
        Class<?>[] parameters = new Class[]{Inventory.class, Integer.TYPE, ItemStack.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * The argument's static type must stay Integer and the result cast int for the exact type
     * check on cell 7 to pass.
     */
    static int unboxSlot(Integer value, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(7, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.unboxSlotType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (int) ((CallSite) cell.get()).getTarget().invokeExact(value, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType unboxSlotType() {
        Class<?>[] parameters = new Class[]{Integer.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Integer.TYPE, parameters);
    }

    static Object entryKey(Map.Entry entry, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(8, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.entryObjectType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return ((CallSite) cell.get()).getTarget().invokeExact(entry, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The char parameters must be passed as char; widening them to int would change the call type
     * and fail invokeExact.
     */
    static ItemStack buildItem(ItemRecipe recipe, int first, char second, char third, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(9, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.buildItemType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (ItemStack) ((CallSite) cell.get()).getTarget().invokeExact(recipe, first, second, third, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType buildItemType() {
        Class<?>[] parameters = new Class[]{ItemRecipe.class, Integer.TYPE, Character.TYPE, Character.TYPE, Long.TYPE, Long.TYPE};
        return MethodType.methodType(ItemStack.class, parameters);
    }

    /**
     * Uses the same id as entryValue but cell 10, so its target is linked independently of cell 5.
     */
    static Object entryRecipe(Map.Entry entry, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(10, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.entryObjectType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return ((CallSite) cell.get()).getTarget().invokeExact(entry, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The boolean cast sets the expected return type to boolean, matching hasNextType for cell 11.
     */
    static boolean hasNext(Iterator iterator, long id, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(11, CallSiteLinkage.site(InventoryPlacer.bootstrapHandle(), MethodHandles.lookup(), "\u00c5", InventoryPlacer.hasNextType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (boolean) ((CallSite) cell.get()).getTarget().invokeExact(iterator, id, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static MethodType hasNextType() {
        Class<?>[] parameters = new Class[]{Iterator.class, Long.TYPE, Long.TYPE};
        return MethodType.methodType(Boolean.TYPE, parameters);
    }

    /** Caches each linked call site, or the error raised while linking it, by its index. */
    final class CallSiteLinkage {
        /**
         * Indices 0 to 11 each belong to one helper in InventoryPlacer; a null slot means that
         * helper has not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, and reading back returns whichever cell won,
         * never a second one.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Because the error is kept, a failed link fails every later call with the same error and
         * is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with the caller's lookup, name and type, and accepts only a CallSite
         * whose target type matches.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // 0x8C ^ 0x8E is 2, so the target's type must equal the MethodType passed third,
                // the one the helper later relies on in invokeExact.
                if (!((CallSite)created).getTarget().type().equals(args[0x8C ^ 0x8E])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                // The ClassCastException and WrongMethodTypeException thrown above are not Errors,
                // so they are wrapped here as BootstrapMethodError, which callers catch and store
                // as a LinkageError.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters (104 ^ 106 is 2) with a Lookup first; the
         * identity handle on args[2] casts the bootstrap result to that class, and a mismatch is
         * wrapped as BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < (104 ^ 106)) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[82 ^ 80]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise each reflective exception maps to its
         * matching LinkageError, falling back to IncompatibleClassChangeError, with the cause or
         * the exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // rethrows any throwable without wrapping it
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The unchecked cast to the erased T lets a checked throwable leave without being
            // declared; callers write throw pass(t) so the compiler sees the path end, although
            // the method itself never returns.
            throw (T) t;
        }
    }
}
