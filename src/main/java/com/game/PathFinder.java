/*
 * Keeps what paths over the map need: the scene, the direction offsets, the column and row counts,
 * and a grid that build sets later.
 */
package com.game;

/** Paths over the map grid for scripted walks. */
final class PathFinder {
	protected BattleScene2 scene;
	protected short[][] directions;
	protected int cols;
	protected int rows;
	protected int[][] grid;

	PathFinder(BattleScene2 scene, short[][] directions, int cols, int rows) {
		this.scene = scene;
		this.directions = directions;
		this.cols = cols;
		this.rows = rows;
	}

	/**
	 * Keeps a reference to the caller's grid, not a copy, so the caller's later changes to it show
	 * here.
	 */
	final void build(int[][] grid) {
		this.grid = grid;
	}
}
