/*
 * Action group tagged as sequence or parallel; because it is itself a base action, a group can
 * hold other groups in its list.
 */
package com.elvifen.library.articlemodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer {

	public enum Type {
		SEQUENCE("sequence"), PARALLEL("parallel");

		private String _name;

		private Type(String name) {
			_name = name;
		}

		@Override
		public String toString() {
			return _name;
		}

		public static Type fromString(String value) {
			OverlayActionGroup.Type type = null;

			if (value != null) {
				OverlayActionGroup.Type[] values = OverlayActionGroup.Type.values();

				for (OverlayActionGroup.Type item : values) {
					// Matching is exact and case-sensitive, so "Sequence" throws below.
					if (item.toString().equals(value)) {
						type = item;
					}
				}
			}

			if (type == null) {
				throw new IllegalArgumentException("Unknown group type");
			}

			return type;
		}
	}

	public Type type;
	/**
	 * The constructor does not create this list, so it stays null until assigned.
	 */
	public List<BaseOverlayAction> actions;

	public OverlayActionGroup(Type type) {
		this.type = type;
	}
}
