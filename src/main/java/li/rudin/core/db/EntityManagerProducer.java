package li.rudin.core.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.PersistenceContext;

@ApplicationScoped
public class EntityManagerProducer {

	/**
	 * Keyed by persistence unit name; one factory is built per unit on first use and closed in
	 * destroy().
	 */
	private final Map<String, EMFContext> contextMap = new ConcurrentHashMap<>();

	@PreDestroy
	public void destroy() {
		for (EMFContext ctx : contextMap.values()) {
			ctx.getFactory().close();
		}
	}

	@Dependent
	@Produces
	public EntityManager produceEntityManager(InjectionPoint injectionPoint) {
		// The injection point must carry @PersistenceContext, otherwise context is null and the
		// next line throws.
		PersistenceContext context = injectionPoint.getAnnotated().getAnnotation(PersistenceContext.class);
		String unitName = context.unitName();

		EMFContext ctx = getContextMap().computeIfAbsent(unitName, name -> new EMFContext(Persistence.createEntityManagerFactory(name)));

		return ctx.getOrCreateEntityManager();
	}

	/**
	 * Closing here also closes the manager held in the thread-local, since the same instance is
	 * handed out per thread; the next caller on that thread gets a new one.
	 */
	public void disposeEntityManager(@Disposes EntityManager em) {
		em.close();
	}

	public Map<String, EMFContext> getContextMap() {
		return contextMap;
	}

}
