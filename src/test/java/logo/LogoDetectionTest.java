/*
 * These tests drive the main methods of logoDetection, logoDetectionCVS and
 * ImportLogoDetectionCVS, plus some of their instance methods, against local MySQL databases named
 * logoDetection and fom_stamat. Each test seeds logo, video and process rows through insert and
 * seedProcess, then runs a program and reads the rows back, often through results. All seeded urls
 * carry the per-instance tag, so lookups by url find only that test's rows. Other tests check
 * failure handling: closed connections and statements, the exception a failed connection raises,
 * and the exit code for too few arguments.
 */
package logo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;

import org.junit.Test;

/**
 * Runs the three programs through their main methods against the database that
 * src/main/resources/schema.sql sets up. Each test seeds its own rows, with urls
 * that carry a tag no other run shares.
 */
public class LogoDetectionTest {

	/**
	 * JUnit builds a new instance for each test method, so each test gets its own tag.
	 */
	private final String tag = UUID.randomUUID().toString();

	private static Connection connect(String dbName, String userName) throws SQLException {
		return DriverManager.getConnection("jdbc:mysql://localhost/" + dbName, userName, "DB_PASSWORD_PLACEHOLDER");
	}

	private static int insert(Connection conn, String sql, Object... values) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		ps.executeUpdate();
		ResultSet rs = ps.getGeneratedKeys();
		rs.next();
		return rs.getInt(1);
	}

	/** Seeds a logo, a video and their process in fom_stamat, and returns its idProcessNum. */
	private int seedProcess(Connection conn) throws SQLException {
		// The logo and video go in first because the process row needs both of their generated
		// ids.
		int idLogo = insert(conn, "INSERT INTO logo (url) VALUES (?)", "logo-" + tag);
		int idVideo = insert(conn, "INSERT INTO video (url) VALUES (?)", "video-" + tag);
		return insert(conn, "INSERT INTO process (id_logo, id_video) VALUES (?, ?)", idLogo, idVideo);
	}

	/** The processResults rows of a process, as "frame matches score" lines in frame order. */
	private static String results(Connection conn, int idProcess) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(
				"SELECT numFrame, numMatches, score FROM processResults WHERE idProcessNum=? ORDER BY numFrame");
		ps.setInt(1, idProcess);
		ResultSet rs = ps.executeQuery();
		StringBuilder rows = new StringBuilder();
		while (rs.next()) {
			// The score is appended as a Java float, so a stored 0.5 prints as "0.5" and 0.25 as
			// "0.25"; the expected strings in the tests depend on this.
			rows.append(rs.getInt(1)).append(' ').append(rs.getInt(2)).append(' ').append(rs.getFloat(3)).append('\n');
		}
		return rows.toString();
	}

	/**
	 * Each line is frame,matches,score, so a correct import yields the results text "7 3 0.5\n8 4
	 * 0.25\n".
	 */
	private static String twoRowCsv() throws Exception {
		File file = File.createTempFile("results", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), "7,3,0.5\n8,4,0.25\n".getBytes(StandardCharsets.UTF_8));
		return file.getPath();
	}

	@Test
	public void logoDetectionRecordsAFinishedProcess() throws Exception {
		try (Connection conn = connect("logoDetection", "root")) {
			int idLogo = insert(conn, "INSERT INTO logo (url) VALUES (?)", "logo-" + tag);
			int idVideo = insert(conn, "INSERT INTO video (url) VALUES (?)", "video-" + tag);

			// Only the urls are passed; logoDetection must find the logo and video by url and
			// create the process itself.
			logoDetection.main(new String[] { "logo-" + tag, "video-" + tag });

			PreparedStatement ps = conn.prepareStatement("SELECT status FROM process WHERE id_logo=? AND id_video=?");
			ps.setInt(1, idLogo);
			ps.setInt(2, idVideo);
			ResultSet rs = ps.executeQuery();
			// Statuses are concatenated, so "1" means exactly one process row with status 1; two
			// rows would give "11" and none "".
			StringBuilder statuses = new StringBuilder();
			while (rs.next()) {
				statuses.append(rs.getInt(1));
			}
			assertEquals("1", statuses.toString());
		}
	}

	@Test
	public void logoDetectionCVSInsertsEachRowUnderTheGivenProcess() throws Exception {
		try (Connection conn = connect("fom_stamat", "fom")) {
			int idProcess = seedProcess(conn);

			// The arguments are the process id as text and the CSV path, in that order.
			logoDetectionCVS.main(new String[] { String.valueOf(idProcess), twoRowCsv() });

			assertEquals("7 3 0.5\n8 4 0.25\n", results(conn, idProcess));
		}
	}

	@Test
	public void importLogoDetectionCVSInsertsRowsUnderTheProcessOfTheUrls() throws Exception {
		try (Connection conn = connect("fom_stamat", "fom")) {
			int idProcess = seedProcess(conn);

			// No id is passed here, so the rows can only reach idProcess if the program resolves
			// the two urls to the seeded process.
			ImportLogoDetectionCVS.main(new String[] { "logo-" + tag, "video-" + tag, twoRowCsv() });

			assertEquals("7 3 0.5\n8 4 0.25\n", results(conn, idProcess));
		}
	}

	@Test
	public void getIdProcessGivesZeroForUrlsThatMatchNothing() throws Exception {
		try (Connection conn = connect("fom_stamat", "fom")) {
			int idProcess = seedProcess(conn);
			ImportLogoDetectionCVS logoD = new ImportLogoDetectionCVS();
			logoD.connectionDB();

			assertEquals(idProcess, logoD.getIdProcess("logo-" + tag, "video-" + tag));
			// An earlier lookup's result must not carry over.
			assertEquals(0, logoD.getIdProcess("no-logo-" + tag, "no-video-" + tag));
			logoD.disconnectDB();
		}
	}

	@Test
	public void aMissingCsvAddsNoRowAndTheProgramsReturn() throws Exception {
		try (Connection conn = connect("fom_stamat", "fom")) {
			int idProcess = seedProcess(conn);
			// The tag in the name means no such file exists; both programs should return normally
			// and add nothing, which the empty results string confirms.
			String missing = new File(System.getProperty("java.io.tmpdir"), "missing-" + tag + ".csv").getPath();

			logoDetectionCVS.main(new String[] { String.valueOf(idProcess), missing });
			ImportLogoDetectionCVS.main(new String[] { "logo-" + tag, "video-" + tag, missing });

			assertEquals("", results(conn, idProcess));
		}
	}

	@Test
	public void theCsvProgramsCloseEachStatementAndTheirConnectionOnEveryPath() throws Exception {
		try (Connection conn = connect("fom_stamat", "fom")) {
			int idProcess = seedProcess(conn);
			File bad = File.createTempFile("bad", ".csv");
			bad.deleteOnExit();
			// The second row has "x" in the matches column, so parsing fails after the first row
			// has been read.
			Files.write(bad.toPath(), "7,3,0.5\n8,x,0.25\n".getBytes(StandardCharsets.UTF_8));

			logoDetectionCVS logoD = new logoDetectionCVS();
			assertThrows(NumberFormatException.class, () -> logoD.readCVS(idProcess, bad.getPath()));
			assertTrue(logoD.conn.isClosed());
			logoD.connectionDB();
			logoD.insertRowINTOdb(new String[] { "9", "1", "0.5" });
			// The cast reaches the MySQL driver's own count of open statements; zero means
			// insertRowINTOdb closed the statement it used.
			assertEquals(0, ((com.mysql.jdbc.Connection) logoD.conn).getActiveStatementCount());
			logoD.disconnectDB();

			ImportLogoDetectionCVS importD = new ImportLogoDetectionCVS();
			assertThrows(NumberFormatException.class, () -> importD.readCVS("logo-" + tag, "video-" + tag, bad.getPath()));
			// readCVS must close its connection even when parsing throws; the lookup below then
			// runs on that closed connection.
			assertTrue(importD.conn.isClosed());
			// A lookup that fails must not give process 0, under which the rows would go.
			assertThrows(RuntimeException.class, () -> importD.getIdProcess("logo-" + tag, "video-" + tag));
			importD.connectionDB();
			importD.insertRowINTOdb(new String[] { "9", "1", "0.5" });
			assertEquals(0, ((com.mysql.jdbc.Connection) importD.conn).getActiveStatementCount());
			importD.disconnectDB();
		}
	}

	@Test
	public void aFailedConnectionStopsEachProgramWithItsCause() throws Exception {
		// With the MySQL driver deregistered, every getConnection fails with an SQLException; the
		// finally block registers it again so later tests can still connect.
		Driver driver = DriverManager.getDriver("jdbc:mysql://localhost/");
		DriverManager.deregisterDriver(driver);
		try {
			String csv = twoRowCsv();
			// Each program must wrap the connection failure in a RuntimeException whose cause is
			// the SQLException; the argument values never matter because connecting fails first.
			assertTrue(assertThrows(RuntimeException.class, () -> logoDetection.main(new String[] { "a", "b" })).getCause() instanceof SQLException);
			assertTrue(assertThrows(RuntimeException.class, () -> logoDetectionCVS.main(new String[] { "1", csv })).getCause() instanceof SQLException);
			assertTrue(assertThrows(RuntimeException.class, () -> ImportLogoDetectionCVS.main(new String[] { "a", "b", csv })).getCause() instanceof SQLException);
		} finally {
			DriverManager.registerDriver(driver);
		}
	}

	@Test
	public void logoDetectionClosesItsConnectionWhenItsWaitIsInterrupted() throws Exception {
		try (Connection conn = connect("logoDetection", "root")) {
			// This counts connections to logoDetection other than the test's own, so the program's
			// connection shows up as a difference.
			PreparedStatement others = conn.prepareStatement(
					"SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE DB='logoDetection' AND ID<>CONNECTION_ID()");
			ResultSet rs = others.executeQuery();
			rs.next();
			int before = rs.getInt(1);

			// Setting the interrupt flag before main makes the program's wait end at once with an
			// interruption, which it must turn into a RuntimeException.
			Thread.currentThread().interrupt();
			assertThrows(RuntimeException.class, () -> logoDetection.main(new String[] { "logo-" + tag, "video-" + tag }));

			// after starts one above before so the loop runs at least once; it polls up to 50
			// times at 100 ms, about 5 seconds, while the server drops the closed connection.
			int after = before + 1;
			for (int tries = 0; tries < 50 && after != before; tries++) {
				Thread.sleep(100);
				rs = others.executeQuery();
				rs.next();
				after = rs.getInt(1);
			}
			assertEquals(before, after);
		}
	}

	@Test
	public void tooFewArgumentsExitWithOne() throws Exception {
		// Each program runs in a separate JVM, so an exit call there cannot end the test JVM.
		String java = System.getProperty("java.home") + "/bin/java";
		for (String program : new String[] { "logo.logoDetection", "logo.logoDetectionCVS", "logo.ImportLogoDetectionCVS" }) {
			// A single argument is too few for each program; error output is merged into standard
			// output so one stream holds the message.
			Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), program, "one")
					.redirectErrorStream(true).start();
			// The output is read fully before waitFor, so the child cannot block on a full pipe.
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

			// The program name is the assertion message, so a failure shows which program broke.
			assertEquals(program, 1, process.waitFor());
			assertEquals(program, "no argument was passed", output.trim());
		}
	}
}
