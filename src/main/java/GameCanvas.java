/**
 * Second name for the shared screen state, used by StageScreen.
 */
abstract class GameCanvas extends Display2 {}
