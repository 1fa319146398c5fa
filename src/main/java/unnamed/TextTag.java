package unnamed;

/**
 * TextTag
 */
public final class TextTag 
{
	/**
	 * Create a new text tag; the text is not stored.
	 * @param t Tag text.
	 */
	public TextTag(String t)
	{
	}
}
