/*
 * Carries an HttpClientError category inside a checked exception and maps integer codes 1 to 8
 * back to those categories. The mapping in getExceptionHandler mirrors the codes each enum
 * constant stores, so getErrorCode and getExceptionHandler convert in opposite directions.
 */
package ru.alleno.apnetworking;

/**
 * Class for HTTP client exceptions
 */
public class HttpClientException extends Exception {
    /**
     * Returns an error, based on exception code
     * @param clientExceptionCode An exception as integer code
     * @return HttpClientError
     */
    public static HttpClientError getExceptionHandler(int clientExceptionCode) {
        // Any code outside 1 to 8 falls back to OtherError, the same result as code 6; for example
        // 4 gives ConnectTimeout, while 0 or 9 give OtherError.
        HttpClientError exception;

        switch (clientExceptionCode) {
            case 1: {
                exception = HttpClientError.NetworkConnection;
                break;
            }
            case 2: {
                exception = HttpClientError.UrlError;
                break;
            }
            case 3: {
                exception = HttpClientError.ClientProtocol;
                break;
            }
            case 4: {
                exception = HttpClientError.ConnectTimeout;
                break;
            }
            case 5: {
                exception = HttpClientError.IO;
                break;
            }
            case 6: {
                exception = HttpClientError.OtherError;
                break;
            }
            case 7: {
                exception = HttpClientError.UserBreak;
                break;
            }
            case 8: {
                exception = HttpClientError.FileNotFound;
                break;
            }
            default: {
                exception = HttpClientError.OtherError;
            }
        }

        return exception;
    }

    /**
     * Returns HttpClientError object, which depends on exception
     * @return HttpClientError
     */
    public HttpClientError getError() {
        return _error;
    }

    // Fields
    private HttpClientError _error;

    // Constructors
    public HttpClientException(HttpClientError error) {
        super();

        _error = error;
    }

    // Enum of exceptions
    public enum HttpClientError {
        NetworkConnection(1),
        UrlError(2),
        ClientProtocol(3),
        ConnectTimeout(4),
        IO(5),
        OtherError(6),
        UserBreak(7),
        FileNotFound(8);

        /**
         * Each constant's code must stay in step with the switch in getExceptionHandler, or a
         * round trip through the integer would change the error.
         */
        private int _code;

        public int getErrorCode() {
            return _code;
        }

        HttpClientError(int code) {
            _code = code;
        }
    }
}
