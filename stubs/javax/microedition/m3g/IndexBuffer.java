// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
}
