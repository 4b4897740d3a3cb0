// Plain stand-in for JSR-184 (M3G): it draws nothing; it only keeps what the game sets and reads back.
// A group made by Loader.load from a blank model is "blank": getChild(i) past the end and
// find(id) for an id it does not hold create blank Mesh nodes on demand and keep them, so
// every lookup the game makes of a model answers.
package javax.microedition.m3g;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class Group extends Node {
	Vector children = new Vector();
	boolean blank;
	Hashtable found;

	public void addChild(Node child) {
		if (child == null) {
			throw new NullPointerException();
		}
		if (child == this || (child.parent != null && child.parent != this)) {
			throw new IllegalArgumentException();
		}
		if (child.parent == null) {
			child.parent = this;
			children.addElement(child);
		}
	}

	public void removeChild(Node child) {
		if (child != null && child.parent == this) {
			child.parent = null;
			children.removeElement(child);
		}
	}

	public Node getChild(int index) {
		if (blank) {
			while (index >= children.size()) {
				addChild(Mesh.blank());
			}
		}
		return (Node)children.elementAt(index);
	}

	public int getChildCount() {
		return children.size();
	}

	public Object3D find(int userID) {
		Object3D result = findHeld(userID);
		if (result == null && blank) {
			Mesh made = Mesh.blank();
			made.userID = userID;
			if (found == null) {
				found = new Hashtable();
			}
			found.put(new Integer(userID), made);
			result = made;
		}
		return result;
	}

	private Object3D findHeld(int userID) {
		if (this.userID == userID) {
			return this;
		}
		for (int i = 0; i < children.size(); i++) {
			Object3D o = (Object3D)children.elementAt(i);
			Object3D r = o instanceof Group ? ((Group)o).findHeld(userID) : o.find(userID);
			if (r != null) {
				return r;
			}
		}
		if (found != null) {
			for (Enumeration e = found.elements(); e.hasMoreElements();) {
				Object3D r = ((Group)e.nextElement()).findHeld(userID);
				if (r != null) {
					return r;
				}
			}
		}
		return null;
	}

	Object3D copy() {
		Group g = new Group();
		copyGroup(g);
		return g;
	}

	void copyGroup(Group g) {
		copyNode(g);
		g.blank = blank;
		for (int i = 0; i < children.size(); i++) {
			g.addChild((Node)((Object3D)children.elementAt(i)).duplicate());
		}
		if (found != null) {
			g.found = new Hashtable();
			for (Enumeration e = found.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				g.found.put(key, ((Object3D)found.get(key)).duplicate());
			}
		}
	}
}
