/*
 * Runs tasks through the Bukkit scheduler, or through Folia's global-region and entity schedulers
 * when those are present, and returns a CompatTask that cancels whichever kind of task was
 * created. The Folia schedulers are reached only through reflection, so the plugin compiles and
 * runs without Folia on the classpath. The constructor first checks for a Folia-only class, then
 * looks up seven methods; if any lookup returns null or throws, Folia mode stays off and every
 * call uses Bukkit. Each scheduling method tries the Folia path and falls back to the Bukkit
 * scheduler on any Throwable. The entity variants fall back to global scheduling when the entity
 * is null or no longer valid.
 */
package draratec.simplerevive;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class CompatScheduler {

    private final JavaPlugin plugin;
    /**
     * True only when the marker class exists and every reflected method below was found; the
     * Method fields are used only when this is true.
     */
    private final boolean folia;
    private final Method serverGetGlobalRegionScheduler;
    private final Method globalRun;
    private final Method globalRunDelayed;
    private final Method entityGetScheduler;
    private final Method entityRun;
    private final Method entityRunDelayed;
    private final Method entityRunAtFixedRate;

    public CompatScheduler(JavaPlugin plugin) {
        this.plugin = plugin;
        Method serverGetGlobalRegionScheduler = null;
        Method globalRun = null;
        Method globalRunDelayed = null;
        Method entityGetScheduler = null;
        Method entityRun = null;
        Method entityRunDelayed = null;
        Method entityRunAtFixedRate = null;
        boolean foliaDetected = isRealFolia();
        if (foliaDetected) {
            try {
                serverGetGlobalRegionScheduler = plugin.getServer().getClass().getMethod("getGlobalRegionScheduler");
                Object globalScheduler = serverGetGlobalRegionScheduler.invoke(plugin.getServer());
                // Matches by name and parameter count only, so the first public method with that
                // arity is taken; the global run takes plugin and task, and runDelayed adds the
                // delay.
                globalRun = findMethod(globalScheduler.getClass(), "run", 2);
                globalRunDelayed = findMethod(globalScheduler.getClass(), "runDelayed", 3);
                entityGetScheduler = Entity.class.getMethod("getScheduler");
                // No entity instance exists at construction, so the entity scheduler's type is
                // taken from the declared return type of getScheduler.
                Class<?> entitySchedulerClass = entityGetScheduler.getReturnType();
                // Each entity method has one more parameter than its global counterpart: a third
                // argument that the calls below pass as null; runDelayed adds a delay, and
                // runAtFixedRate adds an initial delay and a period.
                entityRun = findMethod(entitySchedulerClass, "run", 3);
                entityRunDelayed = findMethod(entitySchedulerClass, "runDelayed", 4);
                entityRunAtFixedRate = findMethod(entitySchedulerClass, "runAtFixedRate", 5);
                // findMethod returns null rather than throwing, so a missing method is caught by
                // this check instead of the catch block.
                foliaDetected = serverGetGlobalRegionScheduler != null
                        && globalRun != null
                        && globalRunDelayed != null
                        && entityGetScheduler != null
                        && entityRun != null
                        && entityRunDelayed != null
                        && entityRunAtFixedRate != null;
            } catch (Throwable ignored) {
                // Any reflective failure, including an exception thrown by
                // getGlobalRegionScheduler itself, turns Folia mode off for this instance.
                foliaDetected = false;
            }
        }
        this.folia = foliaDetected;
        this.serverGetGlobalRegionScheduler = serverGetGlobalRegionScheduler;
        this.globalRun = globalRun;
        this.globalRunDelayed = globalRunDelayed;
        this.entityGetScheduler = entityGetScheduler;
        this.entityRun = entityRun;
        this.entityRunDelayed = entityRunDelayed;
        this.entityRunAtFixedRate = entityRunAtFixedRate;
    }

    public boolean isFolia() {
        return folia;
    }

    /**
     * On Folia the global scheduler is fetched from the server again on every call rather than
     * cached; the Bukkit task's cancel is returned as a method reference.
     */
    public CompatTask run(Runnable runnable) {
        if (!folia) {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return task::cancel;
        }
        try {
            Object scheduler = serverGetGlobalRegionScheduler.invoke(plugin.getServer());
            Object task = globalRun.invoke(scheduler, plugin, consumer(runnable));
            return wrap(task);
        } catch (Throwable ignored) {
            // Reached only if a reflective call fails at run time; the task is then queued on the
            // Bukkit scheduler instead.
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return task::cancel;
        }
    }

    /**
     * Only the Folia path clamps the delay; for example, a delay of 0 becomes 1 tick there, while
     * the Bukkit paths receive the raw value.
     */
    public CompatTask runLater(Runnable runnable, long delayTicks) {
        if (!folia) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return task::cancel;
        }
        try {
            Object scheduler = serverGetGlobalRegionScheduler.invoke(plugin.getServer());
            // Folia rejects a delay under one tick, and the Bukkit fallback below is unsupported there.
            Object task = globalRunDelayed.invoke(scheduler, plugin, consumer(runnable), Math.max(1L, delayTicks));
            return wrap(task);
        } catch (Throwable ignored) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return task::cancel;
        }
    }

    /**
     * A null or invalid entity is sent to run, which means the global region on Folia; outside
     * Folia the entity is ignored and a plain Bukkit task is used.
     */
    public CompatTask runEntity(Entity entity, Runnable runnable) {
        if (entity == null || !entity.isValid()) {
            return run(runnable);
        }
        if (!folia) {
            BukkitTask task = Bukkit.getScheduler().runTask(plugin, runnable);
            return task::cancel;
        }
        try {
            Object scheduler = entityGetScheduler.invoke(entity);
            Object task = entityRun.invoke(scheduler, plugin, consumer(runnable), null);
            return wrap(task);
        } catch (Throwable ignored) {
            // Falls back through run, which has its own Bukkit fallback, so a failing entity
            // scheduler still gets the task executed.
            return run(runnable);
        }
    }

    /**
     * The parameter order (entity, delay, runnable) differs from runLater (runnable, delay).
     */
    public CompatTask runEntityLater(Entity entity, long delayTicks, Runnable runnable) {
        if (entity == null || !entity.isValid()) {
            return runLater(runnable, delayTicks);
        }
        if (!folia) {
            BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, runnable, delayTicks);
            return task::cancel;
        }
        try {
            Object scheduler = entityGetScheduler.invoke(entity);
            // Clamped to at least one tick, as in runLater.
            Object task = entityRunDelayed.invoke(scheduler, plugin, consumer(runnable), null, Math.max(1L, delayTicks));
            return wrap(task);
        } catch (Throwable ignored) {
            return runLater(runnable, delayTicks);
        }
    }

    /**
     * A valid entity gets a repeating task on either platform. Without a valid entity, Bukkit
     * still repeats, but on Folia this falls back to runLater, which runs the task just once after
     * the delay.
     */
    public CompatTask runEntityTimer(Entity entity, long delayTicks, long periodTicks, Runnable runnable) {
        if (entity != null && entity.isValid()) {
            if (!folia) {
                BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
                return task::cancel;
            }
            try {
                Object scheduler = entityGetScheduler.invoke(entity);
                // Folia rejects an initial delay under one tick, and the Bukkit fallback is unsupported there.
                Object task = entityRunAtFixedRate.invoke(scheduler, plugin, consumer(runnable), null, Math.max(1L, delayTicks), periodTicks);
                return wrap(task);
            } catch (Throwable ignored) {
                // Reached only if a reflective call fails, with the unclamped delay and the same
                // period.
                BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
                return task::cancel;
            }
        }
        if (!folia) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, runnable, delayTicks, periodTicks);
            return task::cancel;
        }
        return runLater(runnable, delayTicks);
    }

    /**
     * Only ClassNotFoundException is caught; presence of the class is the sole test at this stage.
     */
    private boolean isRealFolia() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Folia callbacks receive the scheduled task object; the adapter discards it so plain
     * Runnables can be scheduled.
     */
    private Consumer<Object> consumer(Runnable runnable) {
        return ignored -> runnable.run();
    }

    /**
     * A null task gets a no-op cancel. A non-Bukkit task is cancelled through the cancel method of
     * the public task type that the entity scheduler's methods return, since Folia's task classes
     * are private and their own method can't be invoked from here. Any failure there is swallowed.
     */
    private CompatTask wrap(Object task) {
        if (task == null) {
            return () -> {};
        }
        if (task instanceof BukkitTask bukkitTask) {
            return bukkitTask::cancel;
        }
        return () -> {
            try {
                // Looked up again each time cancel is called, not cached.
                Method cancel = entityRun.getReturnType().getMethod("cancel");
                cancel.invoke(task);
            } catch (Throwable ignored) {
                // Failures while cancelling are ignored.
            }
        };
    }

    /**
     * Class.getMethods includes inherited public methods and returns them in no guaranteed order,
     * so with several same-arity overloads the choice depends on that order.
     */
    private Method findMethod(Class<?> type, String name, int parameterCount) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == parameterCount) {
                return method;
            }
        }
        return null;
    }
}
