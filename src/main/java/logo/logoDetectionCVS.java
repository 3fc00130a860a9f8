package logo;

import au.com.bytecode.opencsv.CSVReader;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

/**
 * Read results of logo-detection-and-tracking from a csv file and insert them
 * into the processResults table for specific idProcess.
 * 
 */

public class logoDetectionCVS {

	Connection conn = null;
	int idProcess = 0;

	/**
	 * Read results of logo-detection-and-tracking algorithm from file and insert
	 * them to processResults table.
	 * 
	 * @param idP
	 *            is the idProcess
	 * @param filenameCVS
	 *            full path to the filenameCVS file.
	 */
	public void readCVS(int idP, String filenameCVS) {

		String[] nextLine = null;

		connectionDB();

		// Set before any insert, because insertRowINTOdb reads this field. The id is used as given
		// and is not checked against the process table.
		idProcess = idP;

		try (CSVReader csvReader = new CSVReader(new FileReader(filenameCVS))) {

			// The whole file is read at once, and each row becomes its own INSERT. A header line
			// is not skipped.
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
			// Reached after a caught file error, and before the NumberFormatException of a row that
			// fails to parse leaves, so the connection is closed on every path.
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
	 * Insert a row into processResults table
	 * 
	 * @param row
	 *            a String array
	 */
	public void insertRowINTOdb(String[] row) {
		// Expects frame number, match count and score, and extra columns are ignored. For example,
		// "7,3,0.5" stores (idP, 7, 3, 0.5, '').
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
		if (args != null && args.length >= 2) {
			// A non-integer first argument throws NumberFormatException here, before any database
			// connection is opened.
			int idProcess = Integer.parseInt(args[0]);
			String filenameCSV = args[1];

			logoDetectionCVS logoD = new logoDetectionCVS();
			logoD.readCVS(idProcess, filenameCSV);
		} else {
			System.out.println("no argument was passed");
			System.exit(1);
		}

	}
}
