package app.player;

/**
 * Follows the player panel between its resting states, so a change can be told apart from the
 * panel appearing, or settling back where it was.
 */
public class PanelSlideTracker {

    public enum Action {
        SLIDE, EXPAND, COLLAPSE, HIDE
    }

    public enum State {
        HIDDEN, COLLAPSED, EXPANDED
    }

    public State state = State.HIDDEN;

    /**
     * Returns EXPANDED only for an expand from the collapsed panel and COLLAPSED only for a
     * collapse from the expanded panel, and null for either when the panel came from elsewhere.
     */
    public State update(Action action) {
        // Example: from HIDDEN, EXPAND returns null; a following COLLAPSE returns COLLAPSED, and
        // EXPAND then returns EXPANDED.
        State previous = state;
        switch (action) {
            case EXPAND:
                state = State.EXPANDED;
                return previous == State.COLLAPSED ? state : null;
            case COLLAPSE:
                state = State.COLLAPSED;
                return previous == State.EXPANDED ? state : null;
            case HIDE:
                state = State.HIDDEN;
                // HIDE always reports HIDDEN, even when the panel was already hidden.
                return state;
            default:
                // sliding leaves the resting state as it is
                return state;
        }
    }
}
