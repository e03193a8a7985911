package com.elvifen.library.articlemodel;

/**
 * An overlay binding that represents an "on<type>" DPT tree.
 * 
 * The DPT data model expects an overlay to have a property to represent a binding item with
 * attribute "on<type>" where type is one of "click", "doubleclick" and "enterview".
 * 
 * "target" identifies the overlay to which this event applies.
 * 
 * "action" is an action group that will be executed.
 *
 */
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding {
	
	public enum Type {
		CLICK("click"), DOUBLECLICK("doubleclick"), ENTERVIEW("enterview");

		private String _name;

		private Type(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		/**
		 * Matching on the event names is case-insensitive. Null or unknown input throws
		 * IllegalArgumentException.
		 */
		public static Type fromString(String value) {
			Type type = null;

			if (value != null) {
				Type[] values = Type.values();

				for (Type item : values) {
					if (value.equalsIgnoreCase(item.toString())) {
						type = item;
					}
				}
			}

			if (type == null) {
				throw new IllegalArgumentException("Unknown event type value");
			}

			return type;
		}
	}
	
	public Type type;
	public String target;
	/**
	 * Holds either a single action or an OverlayActionGroup. It stays null until assigned, and
	 * type is set only through the constructor.
	 */
	public BaseOverlayAction action;
	
	public OnEventOverlayBinding(Type type) {
		this.type = type;
	}

}
