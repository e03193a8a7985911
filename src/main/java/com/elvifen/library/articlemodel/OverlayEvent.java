/*
 * Describes a container event: the swipe type, the handler it drives, and whether direction is
 * reversed. Both nested enums map constants to camel-case names and parse them back with an exact,
 * case-sensitive match, throwing on null or unknown text.
 */
package com.elvifen.library.articlemodel;

public class OverlayEvent {

	public enum Type {
		VERTICAL_SWIPE("verticalSwipe"), HORIZONTAL_SWIPE("horizontalSwipe");

		private String _name;

		private Type(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static Type fromString(String value) {
			Type type = null;

			if (value != null) {
				Type[] values = Type.values();

				for (Type item : values) {
					// Example: "verticalSwipe" gives VERTICAL_SWIPE, while "verticalswipe" finds
					// nothing and throws.
					if (item.toString().equals(value)) {
						type = item;
					}
				}
			}

			if (type == null) {
				throw new IllegalArgumentException("Unknown container event type");
			}

			return type;
		}
	}

	public enum Handler {
		SCROLL("scroll"), CHANGE_STATE("changeState");

		private String _name;

		private Handler(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static Handler fromString(String value) {
			Handler handler = null;

			if (value != null) {
				Handler[] values = Handler.values();

				for (Handler item : values) {
					// "changeState" gives CHANGE_STATE; any other casing throws.
					if (item.toString().equals(value)) {
						handler = item;
					}
				}
			}

			if (handler == null) {
				throw new IllegalArgumentException("Unknown container event handler");
			}

			return handler;
		}
	}
	
	/**
	 * Type and handler have no defaults and stay null until assigned.
	 */
	public Type type;
	public Handler handler;
	public boolean reverseDirection = false;
	
}
