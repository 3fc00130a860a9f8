/*
 * Registers one detection run for a logo and a video given by URL on the command line. It connects
 * to the local MySQL database, finds each id with a parameterized lookup by url, and inserts a
 * process row with status 0. It then reads the row's generated key, pauses for thirty seconds, and
 * sets that row's status to 1.
 */
package logo;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class logoDetection {

	public static void main(String[] args) {
		String imageUrl =""; 
		String videoUrl=""; 
		if(args!=null && args.length >=2){
			imageUrl = args[0];
			videoUrl = args[1];
			System.out.println("videoUrl = " + args[1]);
			System.out.println("imageUrl = " + args[0]);
		}else{
			System.out.println("no argument was passed");
			System.exit(1);
		}

		Connection conn = null;
		String url = "jdbc:mysql://localhost/";
		String dbName = "logoDetection";
		String driver = "com.mysql.jdbc.Driver";
		String userName = "root";
		String password = "DB_PASSWORD_PLACEHOLDER";

		try {
			Class.forName(driver);
			conn = DriverManager.getConnection(url + dbName, userName, password);
			System.out.println("Connected to the database");
			
			Statement st = conn.createStatement();
			String query = "SELECT id FROM logo WHERE  url=?";
			PreparedStatement ps = conn.prepareStatement(query);
			ps.setString(1, imageUrl);
			ResultSet rs = ps.executeQuery();
			// Stays 0 when no logo row matches the URL, and 0 is then stored in the process row
			// unchanged.
			int id_logo=0;
			boolean recordFound = rs.next();
			if(recordFound){
				id_logo = rs.getInt("id");
			}
			System.out.println("id_log: "+id_logo);
			
			query = "SELECT id FROM video WHERE  url=?";
			ps = conn.prepareStatement(query);
			ps.setString(1, videoUrl);
			rs = ps.executeQuery();
			int id_video=0;
			recordFound = rs.next();
			if(recordFound){
				id_video = rs.getInt("id");
			}
			System.out.println("id_video: "+id_video);
			
			
			String sqlString = "INSERT INTO process (id_logo, id_video, status) VALUES ("+id_logo+","+id_video+", 0)";			
			// RETURN_GENERATED_KEYS is needed so that getGeneratedKeys below returns the
			// auto-increment id of the inserted row.
			st.executeUpdate(sqlString, Statement.RETURN_GENERATED_KEYS);
			
			// If no key is returned, this stays 0 and the status update targets id 0.
			int id_process = 0;
			ResultSet rs_id_process = st.getGeneratedKeys();

		    if(rs_id_process.next()) {
		        id_process = rs_id_process.getInt(1);
		    }
		    
		    //wait in place of the detection algorithm run
		    Thread.sleep(30000);   
		    
		    //mark the process as finished
		    sqlString = "UPDATE process SET status=1 WHERE id="+id_process;
		    st.executeUpdate(sqlString);
			
			conn.close();
			System.out.println("Disconnected from database");
		} catch (Exception e) {
			// Any failure, including an interrupted sleep, is rethrown unchecked only after the
			// finally block has run.
			throw new RuntimeException(e);
		} finally {
			try {
				// Closing an already closed JDBC connection has no effect, so this is harmless
				// after the close above.
				if(conn!=null){
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

}
