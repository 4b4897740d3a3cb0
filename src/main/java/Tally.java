/**
 * Counter that the loading screen resets.
 */
class Tally {
	static int count;
}
