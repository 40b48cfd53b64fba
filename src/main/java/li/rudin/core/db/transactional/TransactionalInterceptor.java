package li.rudin.core.db.transactional;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.interceptor.AroundInvoke;
import javax.interceptor.Interceptor;
import javax.interceptor.InvocationContext;
import javax.persistence.EntityTransaction;

import li.rudin.core.db.EMFContext;
import li.rudin.core.db.EntityManagerProducer;

import org.slf4j.Logger;

@Transactional
@Interceptor
public class TransactionalInterceptor implements Serializable {

	@Inject
	EntityManagerProducer emProducer;

	@Inject
	Logger logger;

	@AroundInvoke
	public Object manageTransaction(InvocationContext ctx) throws Exception {
		// Only units whose factory was already created are covered; a unit first injected during
		// proceed() gets no transaction here.
		Map<String, EMFContext> contextMap = emProducer.getContextMap();

		List<EntityTransaction> transactions = new ArrayList<>();

		// One transaction per known persistence unit, bound to the current thread's entity manager
		// (one already active belongs to an outer call on this thread and is left to that call)
		for (EMFContext context : contextMap.values()) {
			EntityTransaction tx = context.getOrCreateEntityManager().getTransaction();
			if (!tx.isActive()) {
				transactions.add(tx);
			}
		}

		try {
			logger.debug("Beginning {} transaction(s) in thread: {} for method: {}", transactions.size(), Thread.currentThread().getName(), ctx.getTarget().getClass().getName() + "." + ctx.getMethod().getName());

			// All transactions begin before the call, so the method sees every known unit inside
			// an open transaction.
			for (EntityTransaction tx : transactions) {
				tx.begin();
			}
			Object result = ctx.proceed();

			logger.debug("Commiting {} transaction(s) in thread: {}", transactions.size(), Thread.currentThread().getName());
			// Commits run in map order; if a later commit fails, earlier ones stay committed and
			// the catch rolls back only those still active.
			for (EntityTransaction tx : transactions) {
				tx.commit();
			}
			return result;
		} catch(Exception e) {
			logger.debug("Rolling back {} transaction(s) in thread: {}", transactions.size(), Thread.currentThread().getName());
			logger.error("manageTransaction", e);
			for (EntityTransaction tx : transactions) {
				if (tx.isActive()) {
					tx.rollback();
				}
			}
			// The exception is rethrown unchanged after rollback, so callers see the original
			// failure.
			throw e;
		}
	}

}
