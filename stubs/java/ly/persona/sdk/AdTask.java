// Stand-in for the Persona.ly SDK's AdTask: runs doWork() up to n times while the subclass asks for another try.
package ly.persona.sdk;

abstract class AdTask<T> {
    boolean success, cached;
    private T data;

    void onPreExecute() { }
    void onStart() { }
    boolean needsRetry() { return true; }
    boolean shouldRetry() { return true; }
    boolean needsRun() { return true; }
    abstract void doWork();
    void onPostExecute() { }
    void onFinish() { }

    T getData() { return data; }
    void setData(T data) { this.data = data; }
    T getEntity() { return data; }
    void saveEntity(T data) { this.data = data; }

    void execute(int attempts) {
        onPreExecute();
        onStart();
        for (int i = 0; i < attempts && needsRetry() && shouldRetry() && needsRun(); i++) doWork();
        onPostExecute();
        onFinish();
    }

    void run(int attempts) { execute(attempts); }
}
