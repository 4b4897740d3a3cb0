// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
package javax.microedition.m3g;

public abstract class Object3D {
	int userID;

	public int animate(int time) {
		return 0;
	}

	public final Object3D duplicate() {
		Object3D copy = copy();
		copy.userID = userID;
		return copy;
	}

	abstract Object3D copy();

	public Object3D find(int userID) {
		return this.userID == userID ? this : null;
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}
}
