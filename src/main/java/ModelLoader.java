/**
 * The model loader under the name the scenes use for loading by path (ModelLoader.load(String)).
 */
class ModelLoader extends AssetLoader {}
