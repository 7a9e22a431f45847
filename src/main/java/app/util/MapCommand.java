package app.util;

/**
 * An undoable edit kept in an {@link UndoHistory}: it runs with {@link #execute()}, is reverted with
 * {@link #undo()} and runs again with {@link #redo()}.
 */
public abstract class MapCommand {

    public abstract void execute();

    public abstract void undo();

    /** Runs the edit again after an undo; by default the same as {@link #execute()}. */
    public void redo() {
        execute();
    }

    /** Short text naming the edit for the undo and redo labels, or null. */
    public String getDescription() {
        return null;
    }
}
