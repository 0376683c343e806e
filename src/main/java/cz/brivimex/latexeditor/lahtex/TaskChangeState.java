/*
 * Callback that each task wrapper implements to react to a state change, and in the shown classes
 * it passes the change on to the registered sources.
 */
package cz.brivimex.latexeditor.lahtex;

public interface TaskChangeState {
    public void changeState();
}
