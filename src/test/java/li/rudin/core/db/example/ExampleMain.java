/*
 * Starts a Weld container, stores the command-line arguments as messages in one call, and prints
 * the stored list.
 */
package li.rudin.core.db.example;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

public class ExampleMain {

	public static void main(String[] args) {
		try (WeldContainer container = new Weld().initialize()) {
			MessageStore store = container.select(MessageStore.class).get();
			try {
				store.store(args);
			} catch (IllegalArgumentException e) {
				System.out.println("Rolled back: " + e.getMessage());
			}
			System.out.println(store.list());
		}
	}

}
