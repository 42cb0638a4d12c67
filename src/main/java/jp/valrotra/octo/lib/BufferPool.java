/*
 * Keeps ByteBuffers of a single capacity for reuse: Borrow hands out a waiting buffer or allocates
 * a new one, and Return puts a non-null buffer back.
 */
package jp.valrotra.octo.lib;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

final class BufferPool {

    private Deque<ByteBuffer> buffers = new ArrayDeque<>();

    private int bufferSize;

    /**
     * bytebufferを使い回すための
     *
     * @param bufferSize サイズ
     */
    public BufferPool(final int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * バッファを貸し出す。空きが無ければ新しく確保して返す
     *
     * @return バッファ
     */
    public synchronized final ByteBuffer Borrow() {
        synchronized (buffers) {
            // pop takes from the head while Return adds at the tail, so buffers come back out in
            // the order they were returned, with their contents as left.
            return (buffers.isEmpty()) ? ByteBuffer.allocate(bufferSize) : buffers.pop();
        }
    }

    /**
     * バッファを返却する
     *
     * @param buffer buffer
     */
    public synchronized final void Return(ByteBuffer buffer) {
        if (buffer == null)
            return;
        synchronized (buffers) {
            buffers.add(buffer);
        }
    }
}
