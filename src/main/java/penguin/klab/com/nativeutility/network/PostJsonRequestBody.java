package penguin.klab.com.nativeutility.network;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The body of a postJson request: the given bytes with the given content type.
 */
class PostJsonRequestBody {

    private PostJsonRequestBody() {
    }

    static RequestBody create(MediaType contentType, byte[] content) {
        return RequestBody.create(contentType, content);
    }
}
