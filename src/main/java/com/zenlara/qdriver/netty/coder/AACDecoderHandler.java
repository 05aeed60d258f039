/*
 * Splits an inbound byte stream into frames: a 7-byte text header whose characters after the third
 * give the body length in decimal, then that many body bytes, passed on as a byte array. The state
 * field remembers which part is awaited across decode calls.
 */
package com.zenlara.qdriver.netty.coder;

import com.zenlara.qdriver.netty.NLog;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.CharsetUtil;

import java.util.List;

/**
 * A.自定义解码器追加于bytebuffer后面
 * 
 * B.粘包半包自动处理
 * 
 */
public class AACDecoderHandler extends ByteToMessageDecoder {
	private int frameLength = 7;
	private int totalSize;


	private enum State {
		Header, Body
	}

	private State state = State.Header;

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf bufferIn,
			List<Object> out) throws Exception {
		switch (state) {
		case Header:
			if (bufferIn.readableBytes() < frameLength) {// 半包处理
				return;
			}
			ByteBuf bb = bufferIn.readSlice(frameLength);
			String str = bb.toString(CharsetUtil.UTF_8);
			NLog.e("str:",str);
			String lenStr = str.substring(3, str.length());
			NLog.e("lenStr:"+str);
			// For example a header ending in 0012 gives a 12-byte body; a non-digit tail throws
			// NumberFormatException.
			totalSize = Integer.valueOf(lenStr,10);
			NLog.e("len:"+totalSize);

			// A length of zero stays in Header, emits nothing and reads the next header.
			if (totalSize > 0) {
				state = State.Body;
			}
			break;
		case Body:
			int bodySize = totalSize;
			if (bufferIn.readableBytes() < bodySize) {// 半包处理
				return;
			}
			byte[] body = new byte[bodySize];
			bufferIn.readBytes(body);
			out.add(body);

			state = State.Header;
			break;
		}

	}

}
