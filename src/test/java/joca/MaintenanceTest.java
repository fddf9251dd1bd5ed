/*
 * With the server in maintenance the client shows the Error form with Exit; setCurrent with
 * another form returns that Error form, which stays current.
 */
package joca;

import static kui.Phone.*;
import static org.junit.Assert.*;

import kui.KBasicForm;

import org.junit.Test;

/**
 * A server in maintenance: the maintenance form stays current, with Exit.
 */
public class MaintenanceTest {

	@Test
	public void maintenanceFormStaysLocked() throws Exception {
		startServer("--maintenance");
		start();
		KBasicForm form= waitForTitle("Error");
		assertEquals("Exit", softKey(false));
		assertSame(form, self().setCurrent(new KBasicForm("Other")));
		assertSame(form, form());
	}
}
