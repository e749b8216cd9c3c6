/*
 * Binds the plug-in's invokedynamic call sites to real fields and methods at run time. The static
 * block fills a table from member ids to reflected members. The bootstrap method a gives each site
 * one of two targets: a fixed handle that returns zero, or a handle into link. On a site's first
 * call, link reads the id from the arguments, unreflects the member, retargets the site and makes
 * the call, so later calls go straight to the member.
 */
package ru.alvonor.walchemist;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Links the call sites of the plug-in: each site passes, behind its own arguments, the id of the member
 * it stands for and a key. The site is linked to that member on its first call, the two longs dropped.
 */
public final class BootstrapHost {
    /**
     * Filled only by the static block; several ids may name one member, as the three ids of
     * IntPair's field first do, and a repeated id keeps the last member put.
     */
    private static final Map<Long, Member> members = new HashMap<>();
    /**
     * Handle of link with type (MutableCallSite, Lookup, String, Object[])Object; a binds the
     * first three per site.
     */
    private static final MethodHandle link;

    static {
        try {
            BootstrapHost.put(Object.class.getMethod("getClass"), 4263594426994225370L);
            BootstrapHost.put(IntPair.class.getDeclaredField("first"), 4293055869937859634L, 2507861757517702508L, 8529812725447684606L);
            BootstrapHost.put(IntPair.class.getDeclaredField("second"), 4319183800039232976L, 2499105965385305230L, -177937637844446297L);
            BootstrapHost.put(Map.class.getMethod("entrySet"), 106017318381525914L);
            BootstrapHost.put(Set.class.getMethod("iterator"), 107519059839905955L);
            BootstrapHost.put(Iterator.class.getMethod("hasNext"), 86020970609279774L);
            BootstrapHost.put(Iterator.class.getMethod("next"), 82700347542453092L);
            BootstrapHost.put(Map.Entry.class.getMethod("getValue"), 83236135474281093L);
            BootstrapHost.put(Map.Entry.class.getMethod("getKey"), 107607636738119253L);
            BootstrapHost.put(Integer.class.getMethod("intValue"), 99311415558412598L);
            BootstrapHost.put(ItemRecipe.class.getDeclaredMethod("createItem", int.class, char.class, char.class), 103109240418130442L);
            BootstrapHost.put(Inventory.class.getMethod("setItem", int.class, ItemStack.class), 105807382049366509L);
            BootstrapHost.put(PlayerTask.class.getDeclaredField("context"), -6435974911713041617L);
            BootstrapHost.put(PlayerTask.class.getDeclaredField("player"), -6429929134738852819L);
            BootstrapHost.put(PlayerTask.class.getDeclaredField("options"), -6423087079178105167L);
            BootstrapHost.put(BrewingMenu.class.getDeclaredMethod("getClickState", int.class, BrewingMenu.class, int.class, byte.class), -6434976211655764941L);
            BootstrapHost.put(ClickState.class.getDeclaredMethod("getViewers", long.class, BrewingMenu.class, byte.class), -6444625600246719594L);
            BootstrapHost.put(List.class.getMethod("contains", Object.class), -6423706001622126608L);
            BootstrapHost.put(BrewingMenu.class.getDeclaredMethod("getHandler", char.class, short.class, int.class), -6427927697874312667L);
            BootstrapHost.put(BrewHandler.class.getMethod("isAllowed", Player.class, BrewContext.class), -6427508859982320890L);
            BootstrapHost.put(BukkitRunnable.class.getMethod("cancel"), -6429023579722451023L);
            BootstrapHost.put(Relay.class.getDeclaredField("targetClass"), -7561850150585727687L, 8454657840009275235L);
            BootstrapHost.put(Relay.class.getDeclaredField("handler"), -7543413381327446861L, -6781177335031027193L);
            BootstrapHost.put(Consumer.class.getMethod("accept", Object.class), -6791991377292305975L);
            link = MethodHandles.lookup().findStatic(BootstrapHost.class, "link",
                    MethodType.methodType(Object.class, MutableCallSite.class, MethodHandles.Lookup.class, String.class, Object[].class));
        } catch (ReflectiveOperationException e) {
            // If any member is missing at load, class initialization fails: the first use throws
            // this error and later uses throw NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private BootstrapHost() {
    }

    private static void put(Member member, long... ids) {
        for (long id : ids) {
            BootstrapHost.members.put(id, member);
        }
    }

    /**
     * The bootstrap method. The kind says what the member is: "n" a flow value (zero), "\u00c5" a method of the
     * first argument, "\u00cc" and "\u00d3" a field of the first argument read or written, "B" a static method.
     */
    public static CallSite a(MethodHandles.Lookup lookup, String kind, MethodType type) {
        if (kind.equals("n")) {
            // The site ignores all arguments and returns the zero of its return type, or nothing
            // for void; being constant, it is never relinked. Example: type (long, long)int always
            // yields 0.
            return new ConstantCallSite(MethodHandles.dropArguments(MethodHandles.zero(type.returnType()), 0, type.parameterList()));
        }
        MutableCallSite site = new MutableCallSite(type);
        // Binding site, lookup and kind leaves (Object[])Object; asCollector packs the site's
        // arguments into that array, and asType boxes them and converts the Object result back, so
        // every signature reaches the one link method.
        site.setTarget(MethodHandles.insertArguments(BootstrapHost.link, 0, site, lookup, kind)
                .asCollector(Object[].class, type.parameterCount()).asType(type));
        return site;
    }

    // the first call of a site: links it to the member that its id names, then makes the call
    private static Object link(MutableCallSite site, MethodHandles.Lookup lookup, String kind, Object[] args) throws Throwable {
        // The id is the second-to-last argument, boxed to Long by the collector; an id never put
        // gives null, and the unreflect call below then throws.
        Member member = BootstrapHost.members.get((Long) args[args.length - 2]);
        MethodHandle handle;
        if (kind.equals("\u00cc")) {
            // The getter and setter kinds need the member to be a Field and every other kind a
            // Method, otherwise the cast throws ClassCastException.
            handle = lookup.unreflectGetter((Field) member);
        } else if (kind.equals("\u00d3")) {
            handle = lookup.unreflectSetter((Field) member);
        } else {
            handle = lookup.unreflect((Method) member);
        }
        // Example: a getter site (PlayerTask, long, long)Object for PlayerTask.context; the getter
        // (PlayerTask)BrewContext gains two trailing long parameters, is adapted to the site type,
        // and later calls skip link.
        site.setTarget(MethodHandles.dropArguments(handle, handle.type().parameterCount(), long.class, long.class).asType(site.type()));
        // The first call still needs its result, so it runs through the new target with the
        // collected arguments.
        return site.getTarget().invokeWithArguments(args);
    }

    /** The arguments of a reflective call made through {@link #resolveMethod}: none. */
    public static Object[] arguments() {
        return new Object[0];
    }

    public static Method resolveMethod(long id, long key) {
        // A field id or an unknown id yields a ClassCastException or null here.
        return (Method) BootstrapHost.members.get(id);
    }
}
