package li.rudin.core.db.example;

import java.util.List;

import javax.inject.Inject;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import li.rudin.core.db.transactional.Transactional;

public class MessageStore {

	@Inject
	@PersistenceContext(unitName = "example")
	EntityManager em;

	/**
	 * Stores each text in turn; an empty or blank one is refused after the ones before it were stored.
	 */
	@Transactional
	public void store(String... texts) {
		for (String text : texts) {
			// Whitespace-only text counts as empty. A null element throws NullPointerException.
			if (text.trim().isEmpty()) {
				throw new IllegalArgumentException("Empty text");
			}
			Message message = new Message();
			message.text = text;
			em.persist(message);
		}
	}

	public List<String> list() {
		// The tests expect ordering by generated id to give the order in which texts were stored.
		return em.createQuery("select m.text from Message m order by m.id", String.class).getResultList();
	}

}
