/*
 * Holds plain data types for tracking swipes from two kinds of controller. Position stores an x, y
 * pair tagged with a type, and each type has its own rest value: (0, 0) for G2_TYPE and (128, 128)
 * for CV2_TYPE. SwipeDataHelper groups four positions with timing and flag fields. Its constructor
 * and reset both move every position to the rest value of its type.
 */
package com.quasavex.hummingbirdsvc;

public class Utils {

	public static class SwipeDataHelper {
		public SwipeDataHelper(int type) {
			this.type = type;
			// Positions are created at (0, 0) and then reset, so a CV2_TYPE helper starts at (128,
			// 128).
			startPosition = new Position(0, 0, type);
			endPosition = new Position(0, 0, type);
			previousPosition = new Position(0, 0, type);
			currentPosition = new Position(0, 0, type);

			startPosition.reset();
			endPosition.reset();
			previousPosition.reset();
			currentPosition.reset();
		}

		/**
		 * Leaves type and delta untouched; direction 0 means none of the four direction constants
		 * below.
		 */
		public void reset() {
			startPosition.reset();
			endPosition.reset();
			previousPosition.reset();
			currentPosition.reset();

			startTime = 0;
			endTime = 0;
			swiped = false;
			released = false;
			started = false;
			pressed = false;
			direction = 0;
			scale = 1;
			isHorizontal = false;
			isVertical = false;
		}

		public Position startPosition;
		public Position endPosition;
		public Position previousPosition;
		public Position currentPosition;

		public long startTime = 0;
		public long endTime = 0;
		public float scale = 1.0f;

		public boolean swiped = false;
		public boolean released = false;
		public boolean started = false;
		public int type = 0;
		public boolean pressed = false;
		/**
		 * Set by neither the constructor nor reset, so it stays null until assigned elsewhere.
		 */
		public Position delta;
		public boolean isHorizontal = false;
		public boolean isVertical = false;

		public int direction = 0;
		public static final int UP = 1;
		public static final int DOWN = 2;
		public static final int LEFT = 3;
		public static final int RIGHT = 4;

		public String toString() {
			return  " " +currentPosition.toString();
		}
	}

	public static class Position {
		public Position(int x, int y, int type) {
			this.x = x;
			this.y = y;
			this.type = type;
		}
		public int x = 0;
		public int y = 0;
		int type = -1;
		public static final int G2_TYPE = 0;
		public static final int CV2_TYPE = 1;

		/**
		 * Overloads rather than overrides Object.equals, so collections and equals(Object) still
		 * compare by identity; type is not compared.
		 */
		public boolean equals(Position other) {
			return other.x == this.x && other.y == this.y;
		}

		/**
		 * A position of any other type is never treated as at rest.
		 */
		public boolean isZeroValue() {
			if (type == G2_TYPE) {
				return 0 == this.x && 0 == this.y;
			} else if (type == CV2_TYPE) {
				return 128 == this.x && 128 == this.y;
			} else {
				return false;
			}
		}

		/**
		 * Returns null when the types differ; for CV2_TYPE, (130, 120) minus (128, 128) gives (2,
		 * -8).
		 */
		public Position sub(Position other) {
			if (this.type != other.type) {
				return null;
			}

			return new Position(this.x - other.x, this.y - other.y, this.type);
		}

		/**
		 * A position of an unknown type keeps its current coordinates.
		 */
		public void reset() {
			if (type == G2_TYPE) {
				this.x = 0;
				this.y = 0;
			} else if (type == CV2_TYPE) {
				this.x = 128;
				this.y = 128;
			}
		}

		public String toString() {
			return " " + x + " " + y;
		}
	}
}
