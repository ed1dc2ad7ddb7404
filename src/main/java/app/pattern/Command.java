package app.pattern;

// The app's command contract: run once, report once to the completion listener.
public interface Command {
    void execute();
    void cancel();
    int getErrorCode();
    int getTag();
    void setTag(int tag);
    Object getData();
    void setData(Object data);

    interface OnCommandCompletedListener {
        void onCommandCompleted(Command command);
    }
}
