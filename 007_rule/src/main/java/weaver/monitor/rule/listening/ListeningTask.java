/*
 * Marks listener tasks as Runnable without adding methods.
 */
package weaver.monitor.rule.listening;

public interface ListeningTask extends Runnable {
}
