// Stand-in for the validation library's in-memory document (zalmeno.validator.bean.TransientDocument): a
// document held as bytes, such as the content taken out of a p7m, tsd, m7m or ASiC container.
package zalmeno.validator.bean;

public class TransientDocument {

	private final String name;
	private final byte[] content;

	public TransientDocument(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return content;
	}
}
