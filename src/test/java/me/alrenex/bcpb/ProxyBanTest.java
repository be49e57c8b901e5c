package me.alrenex.bcpb;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test runs the built jar in the stand-in proxy, as the README's start command does, against the
// database that config.yml names.
public class ProxyBanTest {

	private static final String PERMISSION = "§cYou don't have the required permission to perform this command.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File plugins;
	/**
	 * Where the plug-in keeps config.yml; the file does not exist until the first start writes it,
	 * unless a test writes it first.
	 */
	private Path config;
	/**
	 * JDBC connection used only by the test helpers to set up and inspect the Bans table.
	 */
	private Connection db;
	private Process proxy;
	private PrintWriter input;
	private BufferedReader output;

	@Before
	public void setUp() throws Exception {
		plugins = tmp.newFolder("plugins");
		Files.copy(Paths.get(System.getProperty("jar")), plugins.toPath().resolve("bcpb.jar"));
		config = plugins.toPath().resolve("BungeeCord-ProxyBan/config.yml");
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/bcpb", "bcpb", "bcpb");
		// Each test starts with no table, so the plug-in must create it on start, which the first
		// test checks.
		sql("DROP TABLE IF EXISTS Bans");
	}

	// Types the lines into the stand-in proxy, started as the README does if need be, and reads what it
	// prints up to a line that holds the text or, with no text, until it stops at the end of its input.
	private String type(String text, String... lines) throws Exception {
		if(proxy == null) {
			String classPath = "target/test-classes" + File.pathSeparator + text(Paths.get("target/classpath.txt")).trim();
			// Uses the test's own JVM; standard error joins the same stream, so exceptions show up
			// in the text type returns.
			proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath, "standin.StandInProxy", plugins.getPath()).redirectErrorStream(true).start();
			// Auto-flush sends each println to the process at once, which matters when type waits
			// for a reply while the process still runs.
			input = new PrintWriter(new OutputStreamWriter(proxy.getOutputStream(), UTF_8), true);
			output = new BufferedReader(new InputStreamReader(proxy.getInputStream(), UTF_8));
		}
		for(String line : lines) {
			input.println(line);
		}
		if(text == null) {
			input.close();
			proxy = null;
		}
		StringBuilder printed = new StringBuilder();
		// With awaited text, reading stops at the first line that holds it and the rest stays
		// unread for the next call; otherwise it runs to the end of the process's output.
		for(String line; (line = output.readLine()) != null; ) {
			printed.append(line).append('\n');
			if(text != null && line.contains(text)) {
				return printed.toString();
			}
		}
		// Reaching the end of output is a failure only when text was awaited; the message then
		// shows all that was printed.
		assertTrue(printed.toString(), text == null);
		return printed.toString();
	}

	private String run(String... lines) throws Exception {
		return type(null, lines);
	}

	private ResultSet sql(String sql, String... values) throws SQLException {
		PreparedStatement st = db.prepareStatement(sql);
		for(int i = 0; i < values.length; i++) {
			st.setString(i + 1, values[i]);
		}
		st.execute();
		// Gives null for statements without rows, such as DROP and UPDATE, as JDBC does when the
		// result is an update count.
		return st.getResultSet();
	}

	// The player's Bans row, or null; the stand-in proxy gives players offline-mode UUIDs.
	private ResultSet ban(String name) throws SQLException {
		// Looks up by UUID, not USERNAME, so a row whose name was changed still belongs to the
		// player.
		ResultSet res = sql("SELECT * FROM Bans WHERE UUID = ?", UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)).toString());
		// next leaves the set on the first row, ready for getString; no row gives null, which the
		// tests compare against.
		return res.next() ? res : null;
	}

	private String banDate(String name) throws SQLException {
		// Throws NullPointerException when the player has no row.
		return ban(name).getString("DATE");
	}

	/**
	 * Passes when the stored end lies between (before minus one second, plus the amount) and
	 * (after plus the amount); the second of slack covers DATE dropping milliseconds. Example: for
	 * 30 seconds, with before at 12:00:00.700 and after at 12:00:01.200, DATE may fall from
	 * 12:00:29.700 to 12:00:31.200, so a stored 12:00:30 passes.
	 */
	private void assertEnds(String name, int field, int amount, long before, long after) throws Exception {
		long end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(banDate(name)).getTime();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(before - 1000);
		calendar.add(field, amount);
		long from = calendar.getTimeInMillis();
		calendar.setTimeInMillis(after);
		calendar.add(field, amount);
		assertTrue(name + " until " + banDate(name), from <= end && end <= calendar.getTimeInMillis());
	}

	private String text(Path file) throws Exception {
		return new String(Files.readAllBytes(file), UTF_8);
	}

	@Test
	public void startWritesConfigCreatesTableAndRegisters() throws Exception {
		// Starting with no config.yml, the bundled file must be written out unchanged, and pbunban
		// printing its usage shows the commands were registered.
		String out = run("pbunban", "pbconfig");
		assertEquals(text(Paths.get("src/main/resources/config.yml")), text(config));
		assertTrue(db.getMetaData().getTables(null, null, "Bans", null).next());
		assertThat(out, containsString("[CONSOLE] §c/pbunban <username>\n[CONSOLE] §c[BungeeCord-ProxyBan] Reload successfully executed."));

		// A second start must read the edited file, not overwrite it, and use the edited reason in
		// the kick.
		Files.write(config, text(config).replace("banned for hacking", "out for cheating").getBytes(UTF_8));
		out = run("login Moderator bcpb.ban", "login Griefer", "as Moderator pbban Griefer hacking");
		assertThat(out, containsString("[Griefer] kicked: §cYou are out for cheating until"));
		assertThat(text(config), containsString("out for cheating"));
	}

	@Test
	public void banByConfigId() throws Exception {
		long before = System.currentTimeMillis();
		// The assertions below expect the bundled hacking ID to mean 30 days and permanent to
		// store the far-future DATE.
		String out = run("login Moderator bcpb.ban", "login Griefer", "login Troll", "as Moderator pbban Griefer hacking", "as Moderator pbban Troll permanent");
		assertEnds("Griefer", Calendar.DAY_OF_MONTH, 30, before, System.currentTimeMillis());
		String date = banDate("Griefer");
		assertEquals("Griefer", ban("Griefer").getString("USERNAME"));
		// REASON keeps the & codes and %DATE% as written; the kick message turns & into § and
		// fills in the ban's end.
		assertEquals("&cYou are banned for hacking until &e%DATE%&c.", ban("Griefer").getString("REASON"));
		assertThat(out, containsString("[Moderator] §aYou just banned §cGriefer§a until §c" + date + "\n"));
		assertThat(out, containsString("[Griefer] kicked: §cYou are banned for hacking until §e" + date + "§c.\n"));
		assertEquals("9999-12-31 23:59:59", banDate("Troll"));
		assertThat(out, containsString("[Troll] kicked: §4You are banned for good."));
	}

	@Test
	public void banWithDurationAndReason() throws Exception {
		long before = System.currentTimeMillis();
		// The assertions read the units as: s seconds, m minutes, H hours, d days, M months, a
		// years, p permanent; the words after the duration form the reason.
		String out = run("login Moderator bcpb.ban", "login Spammer", "as Moderator pbban Spammer 2H Spam in &cchat until %DATE%",
				"login Sec", "login Min", "login Day", "login Month", "login Year", "login Perm",
				"as Moderator pbban Sec 30s x", "as Moderator pbban Min 30m x", "as Moderator pbban Day 3d x",
				"as Moderator pbban Month 3M x", "as Moderator pbban Year 3a x", "as Moderator pbban Perm p x");
		long after = System.currentTimeMillis();
		String date = banDate("Spammer");
		// The stored reason ends in a space after the last word, and that space reaches the kick
		// message too.
		assertEquals("Spam in &cchat until %DATE% ", ban("Spammer").getString("REASON"));
		assertThat(out, containsString("[Moderator] §aYou just banned §cSpammer§a until §c" + date + "\n"));
		assertThat(out, containsString("[Spammer] kicked: Spam in §cchat until " + date + " \n"));
		assertEnds("Spammer", Calendar.HOUR, 2, before, after);
		assertEnds("Sec", Calendar.SECOND, 30, before, after);
		assertEnds("Min", Calendar.MINUTE, 30, before, after);
		assertEnds("Day", Calendar.DAY_OF_MONTH, 3, before, after);
		assertEnds("Month", Calendar.MONTH, 3, before, after);
		assertEnds("Year", Calendar.YEAR, 3, before, after);
		assertEquals("9999-12-31 23:59:59", banDate("Perm"));
	}

	@Test
	public void banErrorsStoreNothingAndKickNobody() throws Exception {
		Files.createDirectories(config.getParent());
		// Adds two extra IDs, one with an unknown unit and one with a non-numeric count, appended
		// indented after the bundled text.
		Files.write(config, (text(Paths.get("src/main/resources/config.yml"))
				+ "  unknownunit:\n    time: 5x\n    reason: x\n  notanumber:\n    time: xd\n    reason: x\n").getBytes(UTF_8));
		// Each line hits one error: an unknown ID, an offline target by ID and by duration, a
		// missing permission, missing arguments, a ban run from the console, and four bad
		// durations (two given directly, two by ID).
		String out = run("login Moderator bcpb.ban", "login Helper", "login Spammer",
				"as Moderator pbban Spammer nosuchid", "as Moderator pbban Ghost hacking", "as Moderator pbban Ghost 5d x",
				"as Helper pbban Spammer hacking", "as Moderator pbban Spammer", "pbban Spammer hacking",
				"as Moderator pbban Spammer xd bad", "as Moderator pbban Spammer 5x bad",
				"as Moderator pbban Spammer notanumber", "as Moderator pbban Spammer unknownunit");
		assertThat(out, containsString("[Moderator] §cThe ID §anosuchid§c does not exist."));
		assertThat(out, containsString("[Moderator] §eGhost§c has to be online.\n[Moderator] §eGhost§c has to be online."));
		assertThat(out, containsString("[Helper] " + PERMISSION));
		// The usage line is followed directly by the first bad-duration message, so the console's
		// ban in between printed nothing.
		assertThat(out, containsString("[Moderator] §c/pbban <username> <config ID> or /pbban <username> <duration> <reason>\n[Moderator] §cPlease"));
		assertThat(out, containsString("[Moderator] §cPlease write the ban-duration in numbers.\n[Moderator] §cError. Please check the duration.\n"
				+ "[Moderator] §cPlease write the ban-duration in numbers.\n[Moderator] §cError. Please check the duration.\n"));
		// Console output and kicks are both absent, so the ban from the console neither answered
		// nor banned anyone.
		assertThat(out, not(containsString("[CONSOLE]")));
		assertThat(out, not(containsString("kicked")));
		assertEquals(null, ban("Spammer"));
	}

	@Test
	public void loginCheck() throws Exception {
		run("login Moderator bcpb.ban", "login Renamed", "login Cheater", "as Moderator pbban Renamed hacking", "as Moderator pbban Cheater 5d x");
		String date = banDate("Renamed");
		sql("UPDATE Bans SET USERNAME = ? WHERE USERNAME = ?", "OldName", "Renamed");
		sql("UPDATE Bans SET DATE = ? WHERE USERNAME = ?", "2020-01-01 00:00:00", "Cheater");
		String out = run("login Renamed", "login Cheater", "as Cheater pbunban");
		// Removes lines not starting with [, such as log output, leaving only messages and kicks.
		// Renamed is kicked again with the stored date, while Cheater's expired ban lets him in,
		// and he only gets the refusal.
		assertEquals("[Renamed] kicked: §cYou are banned for hacking until §e" + date + "§c.\n[Cheater] " + PERMISSION + "\n", out.replaceAll("(?m)^[^\\[].*\n", ""));
		// Login writes the current name back to the row and deletes the expired one.
		assertEquals("Renamed", ban("Renamed").getString("USERNAME"));
		assertEquals(null, ban("Cheater"));
	}

	@Test
	public void unbanAndItsErrors() throws Exception {
		String out = run("login Moderator bcpb.ban bcpb.unban", "login Griefer", "login Spammer",
				"as Moderator pbban Griefer 5d x", "as Moderator pbban Spammer 5d x", "as Moderator pbunban Griefer", "pbunban Spammer",
				"login Griefer", "login Spammer", "as Griefer pbunban Spammer", "as Moderator pbunban Spammer", "pbunban Spammer", "as Moderator pbunban");
		assertThat(out, containsString("[Moderator] §aYou unbanned §eGriefer§a.\n[CONSOLE] §aYou unbanned §eSpammer§a.\n[Griefer] " + PERMISSION
				+ "\n[Moderator] §eSpammer§c is not banned.\n[CONSOLE] §eSpammer§c is not banned.\n[Moderator] §c/pbunban <username>\n"));
		assertEquals(null, ban("Griefer"));
		assertEquals(null, ban("Spammer"));
		// Splitting on kicked gives 3 parts for 2 kicks, both from the first two bans; the players
		// logging in again after their unbans are not kicked.
		assertEquals(3, out.split("kicked").length);
	}

	@Test
	public void reloadReadsConfigAgain() throws Exception {
		// type waits for the console's reply, so the plug-in has written config.yml before the
		// test appends to it, and the same process stays up for the reload.
		type("is not banned", "login Moderator bcpb.ban bcpb.reload", "login Helper", "login Griefer", "pbunban Nobody");
		Files.write(config, (text(config) + "  griefing:\n    time: 1d\n    reason: '&cNo griefing.'\n").getBytes(UTF_8));
		String out = run("pbconfig", "as Moderator pbconfig", "as Helper pbconfig", "as Moderator pbban Griefer griefing");
		assertThat(out, containsString("[CONSOLE] §c[BungeeCord-ProxyBan] Reload successfully executed.\n[Moderator] §c[BungeeCord-ProxyBan] Reload successfully executed.\n[Moderator] §aYou just banned §cGriefer"));
		assertThat(out, containsString("[Griefer] kicked: §cNo griefing."));
		// Helper lacks bcpb.reload and gets no reply at all, not even the permission message.
		assertThat(out, not(containsString("[Helper]")));
	}

}
