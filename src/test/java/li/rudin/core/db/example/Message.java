/*
 * Entity holding one text, with a generated id that listings are ordered by.
 */
package li.rudin.core.db.example;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

@Entity
public class Message {

	@Id
	@GeneratedValue
	Long id;

	String text;

}
