package marimba.desktop;

/**
 * Told when the user clicks a task-bar icon added with Desktop.addTaskIcon.
 */
public interface TaskIconHandler {
    void iconNotify(int buttons);
}
