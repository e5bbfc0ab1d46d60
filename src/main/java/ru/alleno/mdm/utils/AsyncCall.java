package ru.alleno.mdm.utils;

import android.os.AsyncTask;

/**
 * Класс для асинхронного выполнения операций.
 */
public class AsyncCall extends AsyncTask<Object, Object, Object>
{
    /**
     * Интерфейс. Дает возможность выбрать для выполнения в фоновом потоке.
     */
    public interface DoInBackgroundOperation
    {
        /**
         * Receives the arguments passed to execute(). The return value is handed to
         * OnPostExecuteOperation.
         */
        Object doInBackground(Object... objects);
    }

    /**
     * Интерфейс. Дает возможность выбрать для выполнения, после исполнения в фоновом потоке.
     */
    public interface OnPostExecuteOperation
    {
        /**
         * Runs on the main thread with the value returned by DoInBackgroundOperation.
         */
        void onPostExecute(Object object);
    }

    /**
     * Для инициализации, установки методов которые будут выполняться в фоновом потоке.
     */
    private DoInBackgroundOperation _doInBackgroundCallback;

    /**
     * Для инициализации, установки методов которые будут выполняться, после исполнения в фоновом потоке.
     */
    private OnPostExecuteOperation _onPostExecuteCallback;

    /**
     * Конструктор.
     * @param doInBackgroundCallback Методы которые будут выполняться в фоновом потоке.
     * @param onPostExecuteCallback Методы которые будут выполняться, после исполнения в фоновом потоке.
     * @throws NullPointerException Если аргументы равны null.
     */
    public AsyncCall(DoInBackgroundOperation doInBackgroundCallback, OnPostExecuteOperation onPostExecuteCallback)
    {
        // Both callbacks are required, so doInBackground and onPostExecute never check them for
        // null.
        if (doInBackgroundCallback == null || onPostExecuteCallback == null)
        {
            throw new NullPointerException();
        }
        _doInBackgroundCallback = doInBackgroundCallback;
        _onPostExecuteCallback = onPostExecuteCallback;
    }

    /**
     * Вызов выполнения задачи. Параллельное выполнение в фоновых потоках.
     */
    public void execute()
    {
        // THREAD_POOL_EXECUTOR lets several calls run at once instead of queueing on the default
        // serial executor.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Вызов выполнения задачи. Параллельное выполнение в фоновых потоках.
     * @param object Аргумент для предачи в doInBackgroundCallback().
     */
    public void execute(Object object)
    {
        // The single object arrives in doInBackground as objects[0].
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, object);
    }

    /**
     * Вызов метода в фоновом потоке.
     * @param objects Аргумент(ы) для предачи в doInBackgroundCallback().
     * @return Результат выполнения. Любое значение, или null.
     */
    @Override
    protected Object doInBackground(Object... objects)
    {
        return _doInBackgroundCallback.doInBackground(objects);
    }

    /**
     * Вызов метода в основном потоке, по завершении фоновой операции.
     * @param result Результат метода doInBackgroundCallback().
     */
    @Override
    protected void onPostExecute(Object result)
    {
        // The callback runs before the base implementation.
        _onPostExecuteCallback.onPostExecute(result);
        super.onPostExecute(result);
    }
}
