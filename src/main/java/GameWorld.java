/**
 * GameScreen under the name PlayerController reads its statics by.
 */
class GameWorld extends GameScreen {
}
