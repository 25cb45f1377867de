/*
 * Holds a fixed array of nine int values in the public static field ids.
 */
package app.theme;

public final class ThemeIds {
	public static final int[] ids = {
			2130903659,
			2130903660,
			2130903661,
			2130903662,
			2130903663,
			2130903664,
			2130903665,
			2130903666,
			2130903667
		};
}
