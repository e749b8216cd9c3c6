/*
 * Runs as a Bukkit scheduled task for one player, holding the brewing menu and brew options it was
 * created with. Each step of run goes through a call site that is linked lazily on first use. Each
 * private static site method reads its own cell in CallSiteCache, links it through the shared
 * bootstrap handle with a name and a MethodType, and then invokes the target with exact types plus
 * a site key and the seed. run uses a flag, a check that a list contains the player, and a handler
 * check to decide whether the final completion site is called. A link failure is stored in its
 * cell and thrown again on every later call, and the shift table must be filled by the static
 * initializer before run unpacks its arguments.
 */
package ru.alvonor.walchemist;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

class PlayerTask extends BukkitRunnable {
   /**
    * Package-private so other code in the package can reach the menu. run never reads this or the
    * other instance fields directly; it passes this to the linked sites instead.
    */
   final BrewingMenu context;
   private final Player player;
   private final BrewContext options;
   /**
    * Six shift amounts shared by every instance; run indexes entries 0 to 5, so the array must be
    * filled before any run.
    */
   private static int[] shifts;

   static {
      // Runs once at class initialization, which comes before any constructor or run call, so
      // shifts is never null inside run.
      initShifts();
   }

   PlayerTask(BrewingMenu context, Player player, BrewContext options) {
      super();
      this.context = context;
      this.player = player;
      this.options = options;
   }

   public void run() {
      // The call arguments are packed into these longs and unpacked with the shift table
      long seed = 78075220240098L;
      long packedHandler = seed ^ 0x4f648e42c752L;
      // Each field is cut out by shifting left to drop the higher bits and then unsigned right to
      // drop the lower ones; the widths come from the shift table, and the casts below narrow them
      // to char, short and int.
      int handlerChar = (int) (packedHandler >>> shifts[0]);
      int handlerShort = (int) (packedHandler << shifts[1] >>> shifts[0]);
      int handlerInt = (int) (packedHandler << shifts[2] >>> shifts[2]);
      long packedState = seed ^ 0xe8d27191e1fL;
      int stateFirst = (int) (packedState >>> shifts[2]);
      int stateSecond = (int) (packedState << shifts[2] >>> shifts[3]);
      int stateByte = (int) (packedState << shifts[4] >>> shifts[4]);
      long packedList = seed ^ 0x62339488ef97L;
      long listKey = packedList >>> shifts[5];
      int listByte = (int) (packedList << shifts[4] >>> shifts[4]);
      // Computed once and tested twice; any non-zero value skips every check and jumps straight to
      // completeSite.
      int flag = flagSite(-6433393616657173682L, seed);
      cancel: {
         stop: {
            IllegalStateException e;
            IllegalStateException e1;
            checkFailed: {
               IllegalStateException e2;
               lookupFailed: {
                  try {
                     if (!isZero(flag)) {
                        break cancel;
                     }
                     // Arguments are evaluated left to right, so the state site runs first, then
                     // the list site with its menu, then the player site, and last the contains
                     // check on the resulting list.
                     if (!isNonZero(containsSite(listSite(stateSite(stateFirst, contextSiteForState(this, -6435974911713041617L, seed), stateSecond, (byte) stateByte,
                             -6434976211655764941L, seed), listKey, contextSiteForList(this, -6435974911713041617L, seed),
                             (byte) listByte, -6444625600246719594L, seed), playerSiteForCheck(this, -6429929134738852819L, seed),
                             -6423706001622126608L, seed) ? 1 : 0)) {
                        // The player is not in the list: leaving the stop block falls through to
                        // the end of the cancel block and reaches completeSite.
                        break stop;
                     }
                  } catch (IllegalStateException e3) {
                     try {
                        throw e3;
                     } catch (IllegalStateException e4) {
                        e2 = e4;
                        break lookupFailed;
                     }
                  }
                  try {
                     "".length();
                     if (" ".length() < 0) {
                        return;
                     }
                     if (!isZero(flag)) {
                        break cancel;
                     }
                  } catch (IllegalStateException e3) {
                     e2 = e3;
                     break lookupFailed;
                  }
                  try {
                     "".length();
                     if (-" ".length() == "   ".length()) {
                        return;
                     }
                     // Gets a handler from the menu using the three unpacked handler fields, then
                     // asks it about the player and the options; a true answer returns early, so
                     // completeSite is skipped only on this path.
                     if (!isZero(handlerCheckSite(handlerSite(contextSiteForHandler(this, -6435974911713041617L, seed), (char) handlerChar,
                             (short) handlerShort, handlerInt, -6427927697874312667L, seed),
                             playerSiteForHandler(this, -6429929134738852819L, seed), optionsSiteForHandler(this, -6423087079178105167L, seed),
                             -6427508859982320890L, seed) ? 1 : 0)) {
                        return;
                     }
                  } catch (IllegalStateException e3) {
                     e = e3;
                     break checkFailed;
                  }
                  try {
                     "".length();
                     if ((6 + 90 - -58 + 11 ^ 33 + 74 - -20 + 34) < ((6 + 151 - 105 + 143 ^ 25 + 8 - 16 + 119)
                             & (0x87 ^ 0xa1 ^ (0x41 ^ 0x2c) ^ -" ".length()))) {
                        return;
                     }
                     // Handler check answered false: leaves the stop block, so completeSite runs.
                     break stop;
                  } catch (IllegalStateException e3) {
                     throw e3;
                  }
               }
               // Together with the catches below, this passes a stored IllegalStateException
               // through e2, e and e1 and throws it at the end, so it leaves run unchanged and
               // completeSite is not called.
               try {
                  throw e2;
               } catch (IllegalStateException e3) {
                  e = e3;
               }
            }
            try {
               throw e;
            } catch (IllegalStateException e2) {
               e1 = e2;
            }
            throw e1;
         }
         "".length();
         if (-" ".length() != -" ".length()) {
            return;
         }
      }
      // Reached when the flag is non-zero, when the player is missing from the list, or when the
      // handler check is false.
      completeSite(this, -6429023579722451023L, seed);
   }

   /**
    * Every entry is a constant expression, so the table is the same on each load; run depends on
    * its order, because entry 0 serves as the right shift for both handler fields and entry 4 as
    * both shifts for two byte fields.
    */
   private static void initShifts() {
      shifts = new int[6];
      shifts[0] = 0x75 ^ 0x40 ^ (0x58 ^ 0x5d);
      shifts[1] = 5 ^ 0x15;
      shifts[2] = 0xd6 ^ 0xad ^ (0x18 ^ 0x43);
      shifts[3] = 0x49 ^ 0x61;
      shifts[4] = 0x6a ^ 0x52;
      shifts[5] = 9 ^ 0x7e ^ 42 + 44 - -24 + 17;
   }

   /**
    * Turns an int result, including the 1 or 0 made from a boolean, into a condition.
    */
   private static boolean isNonZero(int n) {
      return n != 0;
   }

   private static boolean isZero(int n) {
      return n == 0;
   }

   /**
    * Template for all the site methods: link once into cell 0 with name n and flagType, store
    * either the CallSite or the LinkageError, and on each call invoke the target with the site key
    * and seed.
    */
   private static int flagSite(long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "n", flagType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the static call type to match exactly, (long,long)int here, which
         // site already checked against the target's type; any Throwable, checked or not, is
         // rethrown unchanged through pass.
         return (int) ((CallSite) linked.get()).getTarget().invokeExact(siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 caches a plain MethodHandle, not a CallSite: the static method a on BootstrapHost,
    * looked up with the bootstrap signature and shared by every other site.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BootstrapHost.class, "a", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are first turned into a LinkageError, so the cell stores
            // the same kind of error as the other sites.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      // Throws the stored error if the lookup failed, so every site that needs the handle fails
      // the same way.
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // The standard invokedynamic bootstrap shape: lookup, name and method type, returning a
      // CallSite; site passes its arguments in this order.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType flagType() {
      Class<?>[] parameters = {long.class, long.class};
      return MethodType.methodType(int.class, parameters);
   }

   /**
    * Cell 2; takes a raw List and any element, and its boolean result decides whether the checks
    * go on.
    */
   private static boolean containsSite(List list, Object element, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c5", containsType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }
      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(list, element, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType containsType() {
      Class<?>[] parameters = {List.class, Object.class, long.class, long.class};
      return MethodType.methodType(boolean.class, parameters);
   }

   /**
    * Cell 3; the argument order (state, long, menu, byte, key, seed) must match listType exactly
    * for invokeExact.
    */
   private static List listSite(ClickState state, long key, BrewingMenu menu, byte flagByte, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c5", listType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }
      try {
         return (List) ((CallSite) linked.get()).getTarget().invokeExact(state, key, menu, flagByte, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType listType() {
      Class<?>[] parameters = {ClickState.class, long.class, BrewingMenu.class, byte.class, long.class, long.class};
      return MethodType.methodType(List.class, parameters);
   }

   /**
    * Cell 4; builds the ClickState that the list site reads from, using the two unpacked state
    * ints and the state byte.
    */
   private static ClickState stateSite(int first, BrewingMenu menu, int second, byte flagByte, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "B", stateType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }
      try {
         return (ClickState) ((CallSite) linked.get()).getTarget().invokeExact(first, menu, second, flagByte, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType stateType() {
      Class<?>[] parameters = {int.class, BrewingMenu.class, int.class, byte.class, long.class, long.class};
      return MethodType.methodType(ClickState.class, parameters);
   }

   /**
    * Cell 5. The sites in cells 6 and 10 share this name, type and site key, but each keeps its
    * own cell and CallSite.
    */
   private static BrewingMenu contextSiteForState(PlayerTask task, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00cc", contextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, null, error);
         }
      }
      try {
         return (BrewingMenu) ((CallSite) linked.get()).getTarget().invokeExact(task, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType contextType() {
      Class<?>[] parameters = {PlayerTask.class, long.class, long.class};
      return MethodType.methodType(BrewingMenu.class, parameters);
   }

   /**
    * Cell 6; gives the menu argument for the list site.
    */
   private static BrewingMenu contextSiteForList(PlayerTask task, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00cc", contextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, null, error);
         }
      }
      try {
         return (BrewingMenu) ((CallSite) linked.get()).getTarget().invokeExact(task, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7; gives the player that is looked up in the list. Cell 11 uses the same name, type and
    * key for the handler check.
    */
   private static Player playerSiteForCheck(PlayerTask task, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00cc", playerType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, null, error);
         }
      }
      try {
         return (Player) ((CallSite) linked.get()).getTarget().invokeExact(task, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType playerType() {
      Class<?>[] parameters = {PlayerTask.class, long.class, long.class};
      return MethodType.methodType(Player.class, parameters);
   }

   /**
    * Cell 8; the handler, the player and the options all come from separate sites evaluated just
    * before this call.
    */
   private static boolean handlerCheckSite(BrewHandler handler, Player target, BrewContext brewContext, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c5", handlerCheckType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, null, error);
         }
      }
      try {
         return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(handler, target, brewContext, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType handlerCheckType() {
      Class<?>[] parameters = {BrewHandler.class, Player.class, BrewContext.class, long.class, long.class};
      return MethodType.methodType(boolean.class, parameters);
   }

   /**
    * Cell 9; the char, short and int are the narrowed fields unpacked from packedHandler in run.
    */
   private static BrewHandler handlerSite(BrewingMenu menu, char first, short second, int third, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c5", handlerType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, null, error);
         }
      }
      try {
         return (BrewHandler) ((CallSite) linked.get()).getTarget().invokeExact(menu, first, second, third, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType handlerType() {
      Class<?>[] parameters = {BrewingMenu.class, char.class, short.class, int.class, long.class, long.class};
      return MethodType.methodType(BrewHandler.class, parameters);
   }

   private static BrewingMenu contextSiteForHandler(PlayerTask task, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00cc", contextType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(10, null, error);
         }
      }
      try {
         return (BrewingMenu) ((CallSite) linked.get()).getTarget().invokeExact(task, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 11; a separate cache from cell 7, so a link failure in one does not fill the other.
    */
   private static Player playerSiteForHandler(PlayerTask task, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00cc", playerType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(11, null, error);
         }
      }
      try {
         return (Player) ((CallSite) linked.get()).getTarget().invokeExact(task, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 12; the only site typed to return BrewContext.
    */
   private static BrewContext optionsSiteForHandler(PlayerTask task, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00cc", optionsType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(12, null, error);
         }
      }
      try {
         return (BrewContext) ((CallSite) linked.get()).getTarget().invokeExact(task, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType optionsType() {
      Class<?>[] parameters = {PlayerTask.class, long.class, long.class};
      return MethodType.methodType(BrewContext.class, parameters);
   }

   /**
    * Cell 13; the only site with a void return, and run calls it after the checks.
    */
   private static void completeSite(PlayerTask task, long siteKey, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u00c5", completeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(13, null, error);
         }
      }
      // With no result cast, invokeExact expects a void return, which matches completeType.
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(task, siteKey, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodType completeType() {
      Class<?>[] parameters = {PlayerTask.class, long.class, long.class};
      return MethodType.methodType(void.class, parameters);
   }

   // Lazily linked call sites and handles, one cell per index
   private static final class CallSiteCache {
      /**
       * Fourteen cells, indices 0 to 13, each used by exactly one method above; null means the
       * index has not been linked yet.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(14);
      /**
       * Holds the linked CallSite or MethodHandle on success; it is null when error is set.
       */
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only fills an empty cell, so when threads race the first result stored wins,
       * the others are dropped, and every caller gets the stored cell back; a stored failure is
       * never replaced.
       */
      static CallSiteCache keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return cells.get(index);
      }

      /**
       * Throws the cached error on every call instead of trying to link again, so one failed link
       * makes every later call to that site fail.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * args is (lookup, name, type), handed to the bootstrap handle in that order.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object created = bootstrap.invokeWithArguments(args);
            if (!(created instanceof CallSite)) {
               throw new ClassCastException();
            }
            // args[2] is the MethodType the caller asked for; equals compares the return and
            // parameter types, so a target of another shape is rejected here instead of at
            // invokeExact.
            if (!((CallSite)created).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            }
            return created;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * A LinkageError cause is returned as it is; otherwise IncompatibleClassChangeError is the
       * default, replaced by the matching error for an access, method or field failure. Its cause
       * is the original cause, or the exception itself if there is none.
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

      /**
       * The unchecked cast is erased, so the original throwable is thrown unchanged even if it is
       * checked; it never returns, and the RuntimeException return type only lets callers write
       * throw before the call.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
