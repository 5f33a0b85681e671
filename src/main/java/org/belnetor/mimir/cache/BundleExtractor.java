/*
 * Unpacks a model bundle, given as a file (plain or gzip) or a stream, into a new temp directory
 * so it can be loaded as a Tensorflow saved model. The stream holds guard bytes, a one-byte header
 * length, a JSON header and then the raw bytes of each file in header order. getModel loads from
 * the extracted root. close deletes the whole temp directory, so getModel must be called first.
 */
package org.belnetor.mimir.cache;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.belnetor.mimir.utils.Json;

public class BundleExtractor implements AutoCloseable {

	private File _tempDir;
	private File _modelRoot;
	
	private static final String EXTRACTED_DIR="extracted_model";

	private static final byte[] GUARD;
	private static final int HEAD_BLOCK_SIZE=1024;

	static {
		try {
			GUARD="belnetor_tensorflow_saved_model_bundle".getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Picks the reader by file name: ".smbundle" is read as is and ".smbundle.gz" is unzipped. Any
	 * other name, or a missing file, gives IllegalArgumentException.
	 */
	public static InputStream makeStream(File file) {
		try {
			if (file.getName().endsWith(DiskCache._BUNDLE))
				return new FileInputStream(file);
			else if (file.getName().endsWith(DiskCache._BUNDLE+DiskCache._GZ))
				return new GZIPInputStream(new FileInputStream(file));
			else
				throw new IllegalArgumentException("Extension of "+file.getName()+" not recognized");
		} catch (FileNotFoundException e) {
			throw new IllegalArgumentException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	
	public BundleExtractor(File file) {
		this(makeStream(file));
	}

	public BundleExtractor(String filename) {
		this(new File(filename));
	}
	
	/**
	 * The stream is closed when construction ends, whether it succeeds or throws; on a throw the
	 * temp directory is deleted too.
	 */
	public BundleExtractor(InputStream stream) {
		try (InputStream actualStream=stream) {
			this._tempDir=Files.createTempDirectory("belnetor_smbundle").toFile();
			// Check the guard bytes
			{
				final byte[] guard=new byte[GUARD.length];
				// IOUtils.read stops at end of stream, so a stream shorter than the guard fails
				// the comparison instead of throwing here.
				IOUtils.read(stream,guard);
				if (!Arrays.equals(GUARD,guard)) {
					throw new IllegalArgumentException("Guard bytes not present");
				}
			}
			final JsonNode header;
			{
				// The byte counts whole 1024-byte blocks, so 3 means 3072 header bytes; at end of
				// stream read gives -1, and the negative size throws and triggers cleanup.
				final int headerLength=stream.read()*HEAD_BLOCK_SIZE;
				final byte[] headerBytes=new byte[headerLength];
				IOUtils.readFully(stream,headerBytes);
				header=Json.parseObject(new String(headerBytes,"UTF-8"));
			}
			this._modelRoot=new File(_tempDir,EXTRACTED_DIR);
			// Each header item is [path, folders, files], where each file is a [name, size] pair,
			// all relative to the model root.
			for (int i=0;i<header.size();i++) {
				final JsonNode thisItem=header.get(i);
				final JsonNode thisPath=thisItem.get(0);
				final JsonNode thisFolders=thisItem.get(1);
				final JsonNode thisFiles=thisItem.get(2);
				final File rootForPath=resolveInside(_modelRoot,thisPath.asText());
				rootForPath.mkdirs();
				// Folders are made before files because FileOutputStream does not create missing
				// parents; a file whose parent is not listed fails, and the extraction is undone.
				for (int folderIndex=0;folderIndex<thisFolders.size();folderIndex++) {
					final JsonNode thisFolder=thisFolders.get(folderIndex);
					final File thisFolderFile=resolveInside(rootForPath,thisFolder.asText());
					thisFolderFile.mkdirs();
				}
				for (int fileIndex=0;fileIndex<thisFiles.size();fileIndex++) {
					final JsonNode thisFile=thisFiles.get(fileIndex);
					final JsonNode fromPath=thisFile.get(0);
					final JsonNode size=thisFile.get(1);
					final File thisFileFile=resolveInside(rootForPath,fromPath.asText());
					// The size is taken from the header; the next entry starts right after these
					// bytes, and a stream that ends before them throws.
					final byte[] target=new byte[size.asInt()];
					IOUtils.readFully(stream,target);
					try (FileOutputStream thisFileStream=new FileOutputStream(thisFileFile)) {
						thisFileStream.write(target);
					}
				}
			}
		} catch (IOException ex) {
			// On any failure the partial extraction is removed before rethrowing, so only a fully
			// built instance owns a temp directory.
			FileUtils.deleteQuietly(_tempDir);
			throw new RuntimeException(ex);
		} catch (RuntimeException ex) {
			FileUtils.deleteQuietly(_tempDir);
			throw ex;
		}
	}
	
	private File resolveInside(File parent,String child) throws IOException {
		final File resolved=new File(parent,child);
		final String rootPath=_modelRoot.getCanonicalPath();
		final String resolvedPath=resolved.getCanonicalPath();
		// Canonical paths make an entry like "../x" throw, while the root itself is accepted; the
		// separator suffix stops a sibling such as "extracted_model2" from passing the prefix
		// test.
		if (!resolvedPath.equals(rootPath) && !resolvedPath.startsWith(rootPath+File.separator)) {
			throw new IllegalArgumentException("Entry "+child+" is outside the bundle root");
		}
		return resolved;
	}
	
	@Override
	public void close() throws IOException {
		FileUtils.forceDelete(_tempDir);
	}
	
	public TensorflowLoadedFunction getModel() {
		return new TensorflowLoadedFunction(_modelRoot.getAbsolutePath());
	}
}
