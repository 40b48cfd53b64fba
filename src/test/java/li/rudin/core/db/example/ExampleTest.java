package li.rudin.core.db.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ExampleTest {

	private WeldContainer container;

	@Before
	public void start() {
		container = new Weld().initialize();
	}

	@After
	public void stop() {
		if (container.isRunning()) {
			container.close();
		}
	}

	private MessageStore newStore() {
		return container.select(MessageStore.class).get();
	}

	/** Reads through a manager of its own, so only committed texts are seen. */
	private List<String> committed(MessageStore store) {
		MessageStore reader = new MessageStore();
		reader.em = store.em.getEntityManagerFactory().createEntityManager();
		return reader.list();
	}

	@Test
	public void sharesOneManagerPerThread() throws InterruptedException {
		EntityManager em = newStore().em;
		assertSame(em, newStore().em);

		EntityManager[] other = new EntityManager[1];
		Thread thread = new Thread(() -> other[0] = newStore().em);
		thread.start();
		thread.join();
		assertNotNull(other[0]);
		assertNotSame(em, other[0]);
	}

	@Test
	public void commitsTransactionalCall() {
		MessageStore store = newStore();
		store.store("one", "two");
		assertEquals(Arrays.asList("one", "two"), committed(store));
	}

	@Test
	public void rollsBackAllAndRethrowsTheOriginal() {
		MessageStore store = newStore();
		try {
			store.store("one", "");
			fail("Empty text was stored");
		} catch (IllegalArgumentException e) {
			assertEquals("Empty text", e.getMessage());
		}
		// A transaction left open would make this call fail to begin
		store.store("two");
		assertEquals(Arrays.asList("two"), committed(store));
	}

	@Test
	public void newBeanWorksAfterOneIsDestroyed() {
		MessageStore first = newStore();
		first.store("one");
		container.destroy(first);
		MessageStore second = newStore();
		second.store("two");
		assertEquals(Arrays.asList("one", "two"), committed(second));
	}

	@Test
	public void shutdownClosesFactories() {
		EntityManagerFactory factory = newStore().em.getEntityManagerFactory();
		container.close();
		assertFalse(factory.isOpen());
	}

}
