/*
 * Feeds AACDecoderHandler and MyDecoderHandler byte strings through an EmbeddedChannel, in reads
 * that cut frames or hold several, and checks that each body comes out whole and in order, that no
 * pooled input buffer stays allocated, and that a bad length field makes MyDecoderHandler throw.
 */
package com.zenlara.qdriver.netty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.zenlara.qdriver.netty.coder.AACDecoderHandler;
import com.zenlara.qdriver.netty.coder.MyDecoderHandler;

import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DecoderTest {
    // pooled heap buffers, as a channel may read into, and no caches, so that each release is counted
    private final PooledByteBufAllocator pool = new PooledByteBufAllocator(false, 1, 0, 8192, 9, 0, 0, false);

    private void write(EmbeddedChannel channel, String bytes) {
        channel.writeInbound(pool.heapBuffer().writeBytes(bytes.getBytes(StandardCharsets.US_ASCII)));
    }

    private long buffersInUse() {
        // With one heap arena, every buffer here comes from arena 0, so zero active allocations
        // means the decoders released all their input.
        return pool.metric().heapArenas().get(0).numActiveAllocations();
    }

    @Test
    public void aacFramesSplitOrJoinedComeOutWholeAndInOrder() {
        EmbeddedChannel channel = new EmbeddedChannel(new AACDecoderHandler());
        // This read ends one byte into the body, so the decoder must hold it until the next read
        // brings the rest along with two more whole frames.
        write(channel, "AAC0003o");
        write(channel, "neAAC0003twoAAC0005three");
        assertArrayEquals("one".getBytes(StandardCharsets.US_ASCII), (byte[]) channel.readInbound());
        assertArrayEquals("two".getBytes(StandardCharsets.US_ASCII), (byte[]) channel.readInbound());
        assertArrayEquals("three".getBytes(StandardCharsets.US_ASCII), (byte[]) channel.readInbound());
        assertNull(channel.readInbound());
        assertEquals(0, buffersInUse());
    }

    @Test
    public void myDecoderFramesComeOutWholeAndAShortLengthIsRefused() {
        EmbeddedChannel channel = new EmbeddedChannel(new MyDecoderHandler());
        // This read stops inside the eight-character length field that sits between HEADER and the
        // body.
        write(channel, "HEADER0000001");
        write(channel, "1one" + "HEADER00000011two");
        assertEquals("one", channel.readInbound());
        assertEquals("two", channel.readInbound());
        assertNull(channel.readInbound());
        assertEquals(0, buffersInUse());

        EmbeddedChannel refusing = new EmbeddedChannel(new MyDecoderHandler());
        // EmbeddedChannel rethrows the pipeline's exception from writeInbound, so the assertion
        // catches it there.
        assertThrows(CorruptedFrameException.class, () -> write(refusing, "HEADER0000000d"));
    }
}
