package app.pattern;

import android.os.Message;

// Fires once on the main thread after a delay (0 = next message, never inline); cancel() drops it.
public class DelayedCommand extends SimpleCommand {
    protected long delay;
    protected int fireCommandId;

    public DelayedCommand(long delayMillis) {
        super();
        delay = delayMillis;
        fireCommandId = getCommandId();
    }

    @Override
    public void execute() {
        removeCommandMessage(fireCommandId);
        sendMessage(obtainCommandMessage(fireCommandId, 0, 0), delay);
    }

    @Override
    public void cancel() {
        removeCommandMessage(fireCommandId);
    }

    @Override
    void handleCommandMessage(Message msg) {
        if (msg.what == fireCommandId)
            Fire();
    }
}
