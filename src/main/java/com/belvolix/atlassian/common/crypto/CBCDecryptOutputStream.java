package com.belvolix.atlassian.common.crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Decrypts a CBC stream written as init vector block followed by cipher text blocks; whole blocks
 * are decrypted as soon as the next byte arrives, so the final block stays buffered until close
 * can strip its padding.
 */
public class CBCDecryptOutputStream extends OutputStream {
	private OutputStream outStream;
	private AES aes;
	private int blockSize;

	private byte[] previousCipherTextBlock;
	private byte[] cipherTextBlock;
	private byte[] outputBlock;

	private int cipherTextOffset = 0;
	private boolean initVectorRead = false;

	protected CBCDecryptOutputStream(OutputStream outputStream, AES aesEngine) {
		this.outStream = outputStream;
		this.aes = aesEngine;
		this.blockSize = aesEngine.getBlockSize();
		outputBlock = new byte[blockSize];

		// in this block the received cipher text is collected
		cipherTextBlock = new byte[blockSize];
		previousCipherTextBlock = new byte[blockSize];

		cipherTextOffset = 0;
	}

	@Override
	public void write(int b) throws IOException {
		// Any full block is handed on before the next byte is stored, which keeps the last
		// complete block in the buffer until close.
		writeFullBlock();
		cipherTextBlock[cipherTextOffset] = (byte) (b & 0xFF);
		cipherTextOffset++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int bytesToCopy = 0;
		int byteOffset = off;
		int bytesLeft = len;

		while (bytesLeft > 0) {
			writeFullBlock();

			// At most the room left in the current block, so a block never gets more than
			// blockSize bytes.
			bytesToCopy = Math.min(bytesLeft, blockSize
					- cipherTextOffset);

			// copy into cipherTextBlock
			System.arraycopy(b,
					byteOffset, cipherTextBlock, cipherTextOffset,
					bytesToCopy);
			byteOffset += bytesToCopy;
			cipherTextOffset += bytesToCopy;
			bytesLeft -= bytesToCopy;
		}
	}

	/**
	 * Decrypts the last cipher text block and writes it to the parent output
	 * stream.
	 * 
	 * @param evaluatePadCount
	 *            Controls if the pad count in the last byte of the block is
	 *            evaluated and the pad bytes are left out of the output.
	 * @throws IOException
	 */
	private void close(boolean evaluatePadCount) throws IOException {
		// Only a full buffered block is accepted; a stream that ends inside a block fails here.
		if (cipherTextOffset == blockSize) {
			// block is full -> decrypt it and write it
			outputBlock = blockDecryptCBC(cipherTextBlock);

			int lastBlockSize = blockSize;

			if (evaluatePadCount) {
				// evaluate pad count byte in last byte of this block
				int padCount = (int) outputBlock[blockSize - 1] & 0x000000FF;

				// A value above blockSize can only come from a wrong key or corrupt data, since
				// the encrypting side never writes one.
				if (padCount > blockSize) {
					throw new IOException("Illegal CBC pad count = "
							+ padCount
							+ ". Incorrect key/password?");
				}

				lastBlockSize = blockSize - padCount;
			}

			outStream.write(outputBlock, 0, lastBlockSize);
		} else {
			throw new IOException(
					"CBCDecrytOutputStream can only be closed after a multiple of blockSize has been written.");
		}
	}

	/**
	 * Close this output stream. Decrypts the last block and writes it without
	 * the padding to the parent output stream.
	 * 
	 * @throws IOException
	 */
	@Override
	public void close() throws IOException {
		close(true);
	}

	/**
	 * Decrypt a message block using AES in CBC mode.
	 * 
	 * @param ciphTextBlock
	 *            Received Cyphertext block.
	 * @return Decrypted message block.
	 */
	private byte[] blockDecryptCBC(byte[] ciphTextBlock) {
		byte[] paddedPlainTextBlock = new byte[blockSize];
		// CBC decryption: block-decrypt first, then XOR with the previous cipher text block (the
		// init vector for the first data block).
		byte[] plainTextXorBlock = aes.blockDecrypt(ciphTextBlock);

		// xor plainTextBlock with previousCipherTextBlock
		for (int j = 0; j < blockSize; j++) {
			paddedPlainTextBlock[j] = (byte) (plainTextXorBlock[j] ^ previousCipherTextBlock[j]);
		}

		// The current cipher text becomes the chaining value for the next block, so this must run
		// after the XOR above.
		System.arraycopy(ciphTextBlock, 0, previousCipherTextBlock, 0, blockSize);
		return paddedPlainTextBlock;
	}

	/**
	 * Processes a full cipher text block: the first one is taken as init
	 * vector, every later one is decrypted and written. Not flush(), which a
	 * wrapping stream calls before close, when the last block must stay.
	 * 
	 * @throws IOException
	 */
	private void writeFullBlock() throws IOException {
		// Does nothing on a partial block.
		if (cipherTextOffset >= blockSize) {
			if (!initVectorRead) {
				// the first block contains the init vector
				System.arraycopy(cipherTextBlock, 0,
						previousCipherTextBlock, 0, blockSize);
				initVectorRead = true;
			} else {
				// decrypt the block and write it
				outputBlock = blockDecryptCBC(cipherTextBlock);
				outStream.write(outputBlock);
			}

			cipherTextOffset = 0;
		}
	}
}
