/*
 * Holds parsed data of type T, or the error that stopped parsing.
 */
package se.evrato.communicator.response;

public class ProtoResponse<T> extends BasicResponse {
    private static final long serialVersionUID = 4407584649299378848L;
    private T data;
    private Throwable error;


    public ProtoResponse(T data) {
        this.data = data;
    }

    public ProtoResponse(Throwable err){
        this.error=err;
    }

    public T getData() {
        return data;
    }

    @Override
    public boolean isOk() {
        // A null payload counts as failure even when no error was given.
        return error==null && data !=null;
    }
}
