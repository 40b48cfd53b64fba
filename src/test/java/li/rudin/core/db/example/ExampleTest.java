/*
 * Tests how injected entity managers and @Transactional calls behave, with a fresh Weld container
 * for each test. The tests cover one manager per thread, commit on success, rollback with the
 * original exception rethrown, a nested call joining an outer transaction, a failing commit across
 * two units, and factory shutdown. Results are read through a separate manager from the same
 * factory, so pending work is never counted.
 */
package li.rudin.core.db.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceContext;
import javax.persistence.RollbackException;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import li.rudin.core.db.transactional.Transactional;

public class ExampleTest {

	/** Runs its work in one transactional call, with a manager on a second unit at hand. */
	public static class InTransaction {

		@Inject
		MessageStore store;

		@Inject
		@PersistenceContext(unitName = "other")
		EntityManager other;

		@Transactional
		public void run(Runnable work) {
			work.run();
		}
	}

	private WeldContainer container;

	@Before
	public void start() {
		container = new Weld().initialize();
	}

	@After
	public void stop() {
		// shutdownClosesFactories closes the container itself, so it is closed here only if still
		// running.
		if (container.isRunning()) {
			container.close();
		}
	}

	private MessageStore newStore() {
		return container.select(MessageStore.class).get();
	}

	/** Reads through a manager of its own, so only committed texts are seen. */
	private List<String> committed(EntityManager em) {
		MessageStore reader = new MessageStore();
		reader.em = em.getEntityManagerFactory().createEntityManager();
		return reader.list();
	}

	@Test
	public void sharesOneManagerPerThread() throws InterruptedException {
		EntityManager em = newStore().em;
		assertSame(em, newStore().em);

		EntityManager[] other = new EntityManager[1];
		// The one-slot array lets the lambda hand back the manager that was looked up on the other
		// thread.
		Thread thread = new Thread(() -> other[0] = newStore().em);
		thread.start();
		// join makes the write to other[0] visible here before it is checked.
		thread.join();
		assertNotNull(other[0]);
		assertNotSame(em, other[0]);
	}

	@Test
	public void commitsTransactionalCall() {
		MessageStore store = newStore();
		store.store("one", "two");
		assertEquals(Arrays.asList("one", "two"), committed(store.em));
	}

	@Test
	public void rollsBackAllAndRethrowsTheOriginal() {
		MessageStore store = newStore();
		try {
			// "one" is persisted before "" is refused, so seeing only "two" later proves the whole
			// call was undone.
			store.store("one", "");
			fail("Empty text was stored");
		} catch (IllegalArgumentException e) {
			assertEquals("Empty text", e.getMessage());
		}
		// A transaction left open would make this call fail to begin
		store.store("two");
		assertEquals(Arrays.asList("two"), committed(store.em));
	}

	@Test
	public void nestedCallJoinsTheOuterTransaction() {
		InTransaction tx = container.select(InTransaction.class).get();
		// store is called from inside run, so its transactional call runs within run's
		// transaction.
		tx.run(() -> tx.store.store("one"));
		assertEquals(Arrays.asList("one"), committed(tx.store.em));
	}

	@Test
	public void failedCommitIsRethrownAfterAnEarlierCommit() {
		InTransaction tx = container.select(InTransaction.class).get();
		Message one = new Message();
		one.text = "one";
		Message tooLong = new Message();
		// 300 characters exceed the default 255-character column of a String field, so the
		// "example" unit fails when it commits.
		tooLong.text = String.join("", Collections.nCopies(300, "x"));
		try {
			tx.run(() -> {
				tx.other.persist(one);
				tx.store.em.persist(tooLong);
			});
			fail("Text longer than its column was stored");
		} catch (RollbackException e) {
			// "other" commits before "example", whose commit fails
			assertEquals(Arrays.asList("one"), committed(tx.other));
		}
	}

	@Test
	public void newBeanWorksAfterOneIsDestroyed() {
		MessageStore first = newStore();
		first.store("one");
		// Destroying one bean must leave later beans able to store, and "one" must stay committed.
		container.destroy(first);
		MessageStore second = newStore();
		second.store("two");
		assertEquals(Arrays.asList("one", "two"), committed(second.em));
	}

	@Test
	public void shutdownClosesFactories() {
		EntityManagerFactory factory = newStore().em.getEntityManagerFactory();
		container.close();
		// Closing the container must close the factory behind the injected manager.
		assertFalse(factory.isOpen());
	}

}
