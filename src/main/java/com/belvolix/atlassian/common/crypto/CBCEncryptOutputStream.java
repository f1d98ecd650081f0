package com.belvolix.atlassian.common.crypto;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts in CBC mode: writes the init vector first, then each full block as soon as it fills,
 * and pads the remainder on close.
 */
public class CBCEncryptOutputStream extends OutputStream {
	private OutputStream outStream;
	private AES aes;
	private int blockSize;

	private byte[] previousCipherTextBlock;
	private byte[] inputBlock;
	private byte[] randomPaddingBytes;

	private int inputBlockOffset = 0;
	private boolean initVectorWritten = false;
	private int padCount;

	protected CBCEncryptOutputStream(OutputStream outputStream,
			AES aesEngine,
			byte[] initVector)
			throws BelvoLixExceptionKey {

		this.outStream = outputStream;
		this.aes = aesEngine;

		this.blockSize = aesEngine.getBlockSize();

		inputBlock = new byte[blockSize];

		// The init vector doubles as the first chaining value, so it must be exactly one block
		// long.
		if (initVector.length != blockSize) {
			throw new BelvoLixExceptionKey(
					"Wrong init vector len: " + initVector.length
							+ ". Use " + blockSize
							+ ".");
		}

		// The caller's array is kept, not copied, and is written out as the first block.
		previousCipherTextBlock = initVector;

		initVectorWritten = false;

		// randomPaddingBytes is never assigned before this point, so this check is skipped and the
		// field stays null.
		if (null != randomPaddingBytes) {
			if (randomPaddingBytes.length < blockSize) {
				throw new BelvoLixExceptionKey(
						"Not enough random padding bytes given: "
								+ initVector.length + ". Need "
								+ blockSize + ".");
			}
		}
		randomPaddingBytes = null;
	}

	@Override
	public void write(int b) throws IOException {
		// The init vector is written lazily, before the first data byte, so the output always
		// starts with it.
		if (!initVectorWritten) {
			initVectorWritten = true;
			// write the init vector once at the beginning
			outStream.write(previousCipherTextBlock);
		}

		// copy this byte to the input block
		inputBlock[inputBlockOffset] = (byte) (b & 0xFF);
		inputBlockOffset++;

		// check if block is full
		if (inputBlockOffset >= blockSize) {
			// encrypt this block before getting any new data
			previousCipherTextBlock = blockEncryptCBC(inputBlock);

			// write the encrypted block
			outStream.write(previousCipherTextBlock);

			// we are at the block start again
			inputBlockOffset = 0;
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		int bytesToCopy = 0;
		int byteOffset = off;
		int bytesLeft = len;

		if (!initVectorWritten) {
			initVectorWritten = true;
			// write the init vector once at the beginning
			outStream.write(previousCipherTextBlock);
		}

		while (bytesLeft > 0) {
			bytesToCopy = Math.min(bytesLeft, blockSize
					- inputBlockOffset);

			// copy into inputBlock
			System.arraycopy(b, byteOffset, inputBlock,
					inputBlockOffset, bytesToCopy);
			byteOffset += bytesToCopy;
			inputBlockOffset += bytesToCopy;
			bytesLeft -= bytesToCopy;

			// check if block is full
			if (inputBlockOffset >= blockSize) {
				// encrypt this block before getting any new data
				previousCipherTextBlock = blockEncryptCBC(inputBlock);

				// write the encrypted block
				outStream.write(previousCipherTextBlock);

				// we are at the block start again
				inputBlockOffset = 0;
			}
		}
	}

	@Override
	public void close() throws IOException {

		if (!initVectorWritten) {
			initVectorWritten = true;
			// write the init vector once at the beginning
			outStream.write(previousCipherTextBlock);
		}

		// the padCount is at least 1 byte
		padCount = blockSize - inputBlockOffset;

		// The pad count must fit in one byte, because the decrypting side reads it from a single
		// byte.
		if (padCount > 0xFF) {
			throw new RuntimeException(
					"This padding method works only up to 255 padding bytes");
		}

		if (null != randomPaddingBytes) {
			System.arraycopy(randomPaddingBytes, 0,
					inputBlock, inputBlockOffset, blockSize
							- inputBlockOffset);
		} else {
			// put pad count byte at all remaining free array positions
			while (inputBlockOffset < blockSize) {
				inputBlock[inputBlockOffset] = (byte) padCount;
				inputBlockOffset++;
			}
		}

		// close does not close the wrapped stream.
		outStream.write(blockEncryptCBC(inputBlock));
	}

	/**
	 * Encrypt a message block using AES in CBC mode.
	 * 
	 * @param paddedInputBlock
	 *            The message block to be encrypted.
	 * @return Encrypted message block.
	 */
	private byte[] blockEncryptCBC(byte[] paddedInputBlock) {
		byte[] plainTextXorBlock = new byte[blockSize];

		// XOR plainTextBlock with previousCipherTextBlock
		for (int j = 0; j < blockSize; j++) {
			// CBC encryption XORs the plain text with the previous cipher text block before the
			// block cipher runs.
			plainTextXorBlock[j] = (byte) (previousCipherTextBlock[j] ^ paddedInputBlock[j]);
		}

		return aes.blockEncrypt(plainTextXorBlock);
	}
}
