/*
 * Single cancel operation shared by Bukkit and Folia task handles.
 */
package draratec.simplerevive;

@FunctionalInterface
public interface CompatTask {

    void cancel();
}
