package com.fensalor.springframework.boot.listener;

import com.fensalor.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.jar.JarEntry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.context.event.ApplicationStartingEvent;
import org.springframework.boot.loader.jar.JarFile;
import org.springframework.context.ApplicationListener;

/**
 * UnpackApplicationListener unpacks the jar holding META-INF/FensalorConfig into a
 * temporary domain home and publishes it as the com.fensalor.domain.home system property.
 * 
 */
public class UnpackApplicationListener implements ApplicationListener<ApplicationStartingEvent> {

	private static final int BUFFER_SIZE = 32768;
	
	private static final String CONFIG_PREFIX = "fensalor.config.";
	
	private static final String DOMAIN_HOME = "com.fensalor.domain.home";
	
	private Log logger = LogFactory.getLog(UnpackApplicationListener.class);

	private File domainHome;

	/* (non-Javadoc)
	 * @see org.springframework.context.ApplicationListener#onApplicationEvent(org.springframework.context.ApplicationEvent)
	 */
	@Override
	public void onApplicationEvent(ApplicationStartingEvent event) {
		URL config = event.getSpringApplication().getClassLoader().getResource("META-INF/FensalorConfig");
		if (config != null) {
			domainHome =  mkTmpDir();
			if (logger.isDebugEnabled())
				logger.debug("Apusis using domain home: " + domainHome);
			String fullPath = null;
			try {
				// strip nested URL protocols until the path is no longer a URL
				while ((fullPath = config.getPath()) != null) {
					// The assignment to fullPath runs before the URL constructor throws, so after
					// the loop it holds the last path, such as
					// "/app.jar!/lib/cfg.jar!/META-INF/FensalorConfig".
					config = new URL(fullPath);
				}
			} catch (MalformedURLException e) {
				// reached the plain file path
			}
			// That example splits into "/app.jar", "lib/cfg.jar" and "META-INF/FensalorConfig". Each
			// part after the first is opened as a nested jar of the previous one, which is then
			// closed.
			String[] subPaths = fullPath.split("!/");
			JarFile jarFile = null;
			try {
				jarFile = new JarFile(new File(subPaths[0]));
				if (subPaths.length > 1) {
					for (int i=1;i<subPaths.length;i++) {
						JarFile tmpjarFile = jarFile.getNestedJarFile(jarFile.getJarEntry(subPaths[i]));
						jarFile.close();
						jarFile = tmpjarFile;
					}
				}
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements()) {
					JarEntry jarEntry = entries.nextElement();
					if (jarEntry.isDirectory()) {
						// mkdir also returns false for a directory left by an earlier run, which
						// only logs an error.
						if (!new File(domainHome, jarEntry.getName()).mkdir())
							logger.error("Can't not make dir " + jarEntry.getName());
					} else {
						unjar(jarFile.getInputStream(jarEntry), new File(domainHome, jarEntry.getName()));
					}
				}
			} catch (IOException e) {
				logger.error("Error in Unpack fensalor Config File. ", e);
				throw new RuntimeException(e);
			} finally {
				try {
					// jarFile is still null if opening the outer jar failed, and catching
					// Exception covers that case too.
					jarFile.close(); 
				} catch (Exception e) {}
			}
			// This is set only after every entry has been extracted.
			System.setProperty(DOMAIN_HOME, domainHome.getAbsolutePath());
		} else {
			throw new IllegalStateException("Miss fensalor config jar file");
		}
	}

	private File mkTmpDir() {
		File parent = new File(System.getProperty("java.io.tmpdir"));
		int attempts = 0;
		String filepath =  UnpackApplicationListener.class.getProtectionDomain().getCodeSource().getLocation().getFile();
		String rpath = "fensalor001";
		try {
			// The folder name depends only on where this class was loaded from, so restarts reuse
			// the same folder if it is this user's own. "fensalor001" is used if hashing fails.
			MessageDigest md = MessageDigest.getInstance("SHA");
			byte[] digest = md.digest(filepath.getBytes());
			rpath = Base64.encode(digest);
		} catch (Exception ex){
			logger.error("Error in mkTmpDir. ", ex);
		}
		while (attempts++ < 10) {
			File unpackFolder = new File(parent, CONFIG_PREFIX + rpath);
			if ((unpackFolder.exists() || unpackFolder.mkdirs()) && isPrivateFolder(parent, unpackFolder)) {
				System.out.println("use dir:" + unpackFolder.getAbsolutePath());
				return unpackFolder;
			}
		}
		throw new IllegalStateException("Failed to create config folder in directory '" + parent + "'");
	}

	// The temp directory is shared by all users: each folder from it down to the config folder
	// must belong to this user, and is closed to everybody else.
	private boolean isPrivateFolder(File parent, File folder) {
		if (!folder.toPath().getFileSystem().supportedFileAttributeViews().contains("posix"))
			return true;
		try {
			UserPrincipal user = folder.toPath().getFileSystem().getUserPrincipalLookupService()
					.lookupPrincipalByName(System.getProperty("user.name"));
			for (File dir = folder; !dir.equals(parent); dir = dir.getParentFile()) {
				if (!user.equals(Files.getOwner(dir.toPath(), LinkOption.NOFOLLOW_LINKS)))
					return false;
				Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"));
			}
			return true;
		} catch (IOException e) {
			logger.error("Can't use config folder " + folder, e);
			return false;
		}
	}

	private void unjar(InputStream in, File dest) throws IOException {
		OutputStream outputStream = null;
		try {
			// Existing files are overwritten. Both streams are closed, including the one passed
			// in.
			outputStream = new FileOutputStream(dest);
			byte[] buffer = new byte[BUFFER_SIZE];
			int bytesRead = -1;
			while ((bytesRead = in.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();
		} finally {
			if (outputStream != null)
				outputStream.close();
			if (in != null)
				in.close();
		}
	}
}
