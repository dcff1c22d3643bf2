/*
 * Keeps a stack of words with a pointer to the current one, starting at -1 when empty. insertWord
 * drops every word above the pointer before pushing; undo returns the current word and then steps
 * down, while redo steps up and then returns. After inserting A and B, undo gives B, undo gives A,
 * and redo gives A.
 */
package com.evtevio.spiraapps.items;

import java.util.Stack;

public class UndoRedoManager {

	private int undoRedoPointer = -1;

	private Stack<String>wordStack = new Stack<String>();

	public int getSize() {
		return wordStack.size();
	}

	public void insertWord(final String word) {

		deleteElementsAfterPointer(undoRedoPointer);
		wordStack.push(word);
		undoRedoPointer++;	

	}

	public String peek() {
		if (undoRedoPointer >= 0)
			return wordStack.get(undoRedoPointer);
		else return null;
	}


	public String undo() {

		if (undoRedoPointer < 0) return null;

		String undoRedoWord = wordStack.get(undoRedoPointer);

		undoRedoPointer--;

		return undoRedoWord;	

	}

	public String redo() {

		if (undoRedoPointer >= wordStack.size()-1) return null;

		undoRedoPointer++;	

		return wordStack.get(undoRedoPointer);

	}	

	private void deleteElementsAfterPointer(final int pointer) {
		if (wordStack.size() < 1) return;

		for (int i= wordStack.size() -1; i > pointer; i--) {
			wordStack.remove(i);
		}

	}

}
