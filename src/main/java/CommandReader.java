/*
 * Runs a binary event script loaded from a resource file. loadData reads the whole file into a
 * byte array, skipBlock moves the read cursor to a numbered block, and each dispatch call decodes
 * one opcode with its operands and applies it to the game canvas or its static state. All readers
 * share one cursor, so operands must be consumed in exactly the order the script stores them, or
 * every later opcode is misread. Integers are four bytes little-endian, block offsets two bytes
 * little-endian, and strings a two-byte big-endian byte count followed by UTF-8 bytes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CommandReader {
	/**
	 * Last opcode read by dispatch.
	 */
	private int code;
	private int param1, param2;
	private String strParam1, strParam2;
	private byte talker;
	private byte faceIndex;
	private byte x;
	/**
	 * Read cursor into data; only skipBlock resets it, so loadData must be followed by skipBlock
	 * before dispatching.
	 */
	private int position;
	private byte[] data;

	// loads the event script with the given id
	public final void loadData(int id) {
		// Copy buffer only; larger resources still load in full because the loop appends chunk by
		// chunk until read returns -1.
		byte[] bt = new byte[65536];
		int result = 0;
		ByteArrayOutputStream locBos = new ByteArrayOutputStream();
		try {
			InputStream in = getClass().getResourceAsStream(GameConstants.eventPath + id + ".bin");
			while ((result = in.read(bt)) > 0) {
				locBos.write(bt, 0, result);
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		data = locBos.toByteArray();
	}

	public final void dispatch(GameCanvas gameCanvas) {
		// The opcode is a signed byte, so values above 127 arrive negative and, like unlisted
		// opcodes, consume only this byte.
		code = readByte();

		switch (code) {
		case 0:
			talker = readByte();
			break;

		case 1: // clear text
			strParam1 = null;
			strParam2 = null;
			System.gc();
			GameCanvas.scriptState = 1;
			break;

		case 3: // dialog
			// Operand layout: talker byte, four-byte int, face byte, x byte, then two
			// length-prefixed strings.
			talker = readByte();
			param1 = readInt();
			faceIndex = readByte();
			x = readByte();
			strParam1 = readString();
			strParam2 = readString();
			gameCanvas.showDialog(talker, param1, faceIndex, x, strParam1,
					strParam2);
			break;

		case 5: // auto talk
			strParam1 = readString();
			gameCanvas.showMessage(strParam1, true);

			break;

		case 9: // start battle
			param1 = readInt();
			gameCanvas.startStage(param1);

			break;

		case 10: // map scroll
			param1 = readInt();
			// Both ints are consumed so the next opcode starts at the right byte; scroll takes the
			// first, negated, e.g. 100 gives scrollX -100.
			param2 = readInt();

			GameCanvas.scrollX = -param1;
			break;

		case 11: // set hero pos
			talker = readByte();
			param1 = readInt();
			param2 = readInt();
			// No break here, so every hero with a matching id moves, unlike case 12, which stops
			// at the first matching enemy.
			for (int k = 0; k < GameCanvas.heroes.length; k++) {
				if (GameCanvas.heroes[k].id == talker) {
					GameCanvas.heroes[k].posX  = param1;
					GameCanvas.heroes[k].posY = param2;
				}
			}
			break;

		case 12: // set enemy pos
			talker = readByte();
			param1 = readInt();
			param2 = readInt();
			for (int k = 0; k < GameCanvas.enemies.length; k++) {
				if (GameCanvas.enemies[k].id == talker) {
					GameCanvas.enemies[k].posX  = param1;
					GameCanvas.enemies[k].posY = param2;
					break;
				}

			}
			break;

		case 13:
			talker = readByte();
			GameCanvas.setPendingBlock(talker);
			break;

		case 14:
			// Int first, then byte: the reverse of the talker-first order in cases 11 to 13.
			param1 = readInt();
			talker = readByte();
			gameCanvas.setSkill(param1, talker);
			break;

		case 15:
			param1 = readInt();
			/* 设置前进的距离 */
			GameCanvas.setDistance(param1);
			break;
		case 16:
			talker = readByte();
			gameCanvas.setPattern(talker);
			break;
		case 17:
			talker = readByte();
			gameCanvas.setHazards(talker);
			break;
		case 18:
			GameCanvas.exitToMenu();
			break;

		case 19:
			GameCanvas.freezeEnemies();
			break;

		case 20:
			param1 = readInt();
			param2 = readInt();
			gameCanvas.setTarget(param1, param2);
			break;
		case 21:
			param1 = readInt();
			gameCanvas.killEnemiesOfKind(param1);
			break;
		case 22:
			talker = readByte();
			GameCanvas.addHero(talker);
			break;
		case 23: /* 解冻全屏敌人 */
			GameCanvas.unfreezeEnemies();
			break;
		default:
			break;

		}
	}

	// jump over some blocks
	protected final void skipBlock(byte n) {
		// The script starts with a table of two-byte entries; entry n is read and the cursor moves
		// that many bytes past it. Example: n=3 reads bytes 6 and 7 as 0x10,0x00, giving 16, so
		// position ends at 8 + 16 = 24.
		position = 0;
		advance(n * 2);
		byte[] buf = { data[position++], data[position++] };
		// get the specified block
		int offset = 0;
		// Low byte first: 0x34,0x12 gives 0x1234 = 4660.
		int length = buf[offset++] & 0xff;
		for (; offset < 2; ++offset) {
			length += (buf[offset] & 0xff) << (offset << 3);
		}
		
		// advance past 'length' number of bytes
		advance(length);
	}

	private byte readByte() {
		return data[position++];
	}

	/**
	 * Little-endian: 01 00 00 00 gives 1, and FF FF FF FF gives -1 because the top byte shifts
	 * into the sign bit.
	 */
	private int readInt() {
		byte[] buf = { data[position++], data[position++], data[position++],
				data[position++] };
		int offset = 0;
		int value = buf[offset++] & 0xff;
		for (; offset < 4; ++offset) {
			value += (buf[offset] & 0xff) << (offset << 3);
		}
		return value;
	}

	// reads a length-prefixed UTF-8 string; the prefix is the byte count
	private String readString() {
		// Big-endian byte count, e.g. 0x00,0x05 is 5 bytes; since each char takes at least one
		// byte, a char array of that size is always large enough.
		int cutOff = data[position++] << 8 | data[position++] & 0xff;
		char[] tmp = new char[cutOff];
		int bytesRead = 0;
		int currentIndex = 0;
		while (bytesRead < cutOff) {
			// A signed byte shifted right by 7 gives 0 only for 0 to 127, the single-byte ASCII
			// range.
			if (data[position] >>> 7 == 0) {
				tmp[currentIndex++] = (char) data[position++];
				bytesRead++;
				continue;
			}
			// Signed -64 to -33 is 0xC0 to 0xDF, the lead byte of a two-byte sequence.
			if (data[position] < -32 && data[position] >= -64) {
				tmp[currentIndex++] = (char) ((data[position++] & 0x1F) << 6 | data[position++] & 0x3F);
				bytesRead += 2;
				continue;
			}
			// Signed -32 to -17 is 0xE0 to 0xEF, a three-byte lead: E4 B8 AD gives 0x4000 | 0xE00
			// | 0x2D = U+4E2D.
			if (data[position] < -16 && data[position] >= -32) {
				tmp[currentIndex++] = (char) ((data[position++] & 0x0F) << 12 | (data[position++] & 0x3F) << 6 | data[position++] & 0x3F);
				bytesRead += 3;
				continue;
			}
			// 其他字节（四字节字符、孤立的后续字节）无法解码，跳过
			position++;
			bytesRead++;
		}
		// Only decoded chars are kept; multi-byte input leaves fewer chars than the byte count.
		return new String(tmp, 0, currentIndex);
	}

	// skip a specified number of bytes
	private void advance(int n) {
		position += n;
	}

}
