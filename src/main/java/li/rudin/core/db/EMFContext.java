package li.rudin.core.db;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands each thread one entity manager per factory, so every caller on the same thread shares a
 * single persistence context and transaction.
 */
public class EMFContext {

	private final EntityManagerFactory factory;

	public EMFContext(EntityManagerFactory factory) {
		this.factory = factory;
	}

	private final ThreadLocal<EntityManager> tls = new ThreadLocal<>();
	
	private static final Logger logger = LoggerFactory.getLogger(EMFContext.class);

	/**
	 * The first call on a thread creates a manager; later calls return that same instance while it
	 * is open, and a new one once it was closed.
	 */
	public EntityManager getOrCreateEntityManager() {
		EntityManager entityManager = tls.get();

		if (entityManager == null || !entityManager.isOpen()) {
			entityManager = getFactory().createEntityManager();
			logger.debug("Created new entity manager ({}) for thread ({})", entityManager.hashCode(), Thread.currentThread().getName());
			tls.set(entityManager);
		} else {
			logger.debug("Retrieved entity manager ({}) for thread ({})", entityManager.hashCode(), Thread.currentThread().getName());
		}
		return entityManager;
	}

	public EntityManagerFactory getFactory() {
		return factory;
	}
}
