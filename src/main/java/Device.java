/**
 * Second name for the configuration, used by StageScreen.
 */
class Device extends GameConfig {}
