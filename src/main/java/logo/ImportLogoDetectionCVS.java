package logo;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * Read results of logo-detection-and-tracking from a csv file and import them to
 * db. Main program receive three arguments: imageUrl, videoUrl and filenameCSV.
 * Using imageUrl and videoUrl parameters retrieve logoId and videoId
 * respectively, to get processID. Using the imported csv file insert detection
 * results into the processResults table.
 * 
 */

public class ImportLogoDetectionCVS {

	Connection conn = null;
	int idProcess = 0;

	/**
	 * Read results of logo-detection-and-tracking algorithm from file and insert
	 * them to processResults table.
	 * 
	 * @param filenameCVS
	 *            full path to the filenameCVS file.
	 */
	public void readCVS(String imageUrl, String videoUrl, String filenameCVS) {

		String[] nextLine = null;

		connectionDB();

		try (CSVReader csvReader = new CSVReader(new FileReader(filenameCVS))) {
			// Must run after connectionDB, since it uses conn, and before any insert, because
			// insertRowINTOdb reads the idProcess field it sets. Rows inserted earlier would carry 0.
			getIdProcess(imageUrl, videoUrl);

			// readAll loads the whole file into memory. Every row is inserted, including a header
			// line if there is one, and rows are not skipped.
			List<String[]> content = csvReader.readAll();

			Iterator<String[]> iter = content.iterator();
			while (iter.hasNext()) {
				nextLine = iter.next();
				this.insertRowINTOdb(nextLine);
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Reached after a caught file error too, and before a NumberFormatException from a row
			// or a failed lookup leaves, so the connection is closed on every path.
			disconnectDB();
		}
	}

	/**
	 * Connect to DB
	 */
	public void connectionDB() {
		String url = "jdbc:mysql://localhost/";
		String dbName = "fom_stamat";
		String userName = "fom";
		String password = "DB_PASSWORD_PLACEHOLDER";

		try {
			Class.forName("com.mysql.jdbc.Driver");
			conn = DriverManager.getConnection(url + dbName, userName, password);
			System.out.println("Connected to the database");

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Disconnect from DB
	 */
	public void disconnectDB() {
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Retrieve idProcess using idLogo and idVideo in process table. Using
	 * logoUrl/videoUrl to find logo/video id. In the process table, id_logo
	 * field contains the id of the logo.
	 * 
	 * 
	 * @param imageUrl
	 *            the url of the logo
	 * @param videoUrl
	 *            the url of the video
	 * @return an integer the idProcess
	 */
	public int getIdProcess(String imageUrl, String videoUrl) {
		// Reset so that a failed lookup returns 0 rather than the result of an earlier call.
		idProcess = 0;

		try {
			Statement st = conn.createStatement();

			String query = "SELECT id FROM logo WHERE  url=?";
			PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, imageUrl);
			ResultSet rs = ps.executeQuery();

			int id_logo = 0;
			// Only the first matching row is used. If no logo has this url, id_logo stays 0, and
			// the process lookup below then searches for id_logo=0.
			boolean recordFound = rs.next();
			if (recordFound) {
				id_logo = rs.getInt("id");
			}
			System.out.println("id_log: " + id_logo);

			query = "SELECT id FROM video WHERE  url=?";
			ps = conn.prepareStatement(query);
			ps.setString(1, videoUrl);
			rs = ps.executeQuery();

			int id_video = 0;
			recordFound = rs.next();
			if (recordFound) {
				id_video = rs.getInt("id");
			}
			System.out.println("id_video: " + id_video);

			// Both ids are ints from the queries above, or 0 when no row was found.
			query = "SELECT idProcessNum FROM process WHERE id_logo=" + id_logo + " AND id_video=" + id_video;
			rs = st.executeQuery(query);

			idProcess = 0;
			recordFound = rs.next();
			if (recordFound) {
				idProcess = rs.getInt("idProcessNum");
			}

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
		return idProcess;

	}

	/**
	 * Insert a row into processResults table
	 * 
	 * @param row
	 *            a String array
	 */
	public void insertRowINTOdb(String[] row) {
		// Columns are frame number, match count and score, and columns past the third are ignored.
		// For example, the row "12,5,0.83" stores (idProcess, 12, 5, 0.83, ''). A row with fewer
		// than three fields throws ArrayIndexOutOfBoundsException.
		int numFrame = Integer.parseInt(row[0]);
		int numMatches = Integer.parseInt(row[1]);
		float score = Float.parseFloat(row[2]);
		String imageFrame = "";

		try (Statement st = conn.createStatement()) {

			String query = "INSERT INTO processResults (idProcessNum, numFrame, numMatches, score, imageFrame) VALUES ("
					+ idProcess + "," + numFrame + "," + numMatches + "," + score + ",'" + imageFrame + "')";
			st.executeUpdate(query);

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// Arguments past the third are ignored.
		if (args != null && args.length >= 3) {
			String imageUrl = args[0];
			String videoUrl = args[1];
			String filenameCSV = args[2];

			ImportLogoDetectionCVS logoD = new ImportLogoDetectionCVS();
			logoD.readCVS(imageUrl, videoUrl, filenameCSV);
		} else {
			System.out.println("no argument was passed");
			System.exit(1);
		}

	}
}
