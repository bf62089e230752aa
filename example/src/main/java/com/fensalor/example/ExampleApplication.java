/*
 * Runs a Spring Boot application with one REST endpoint that greets a name and counts calls per
 * HTTP session. main passes this class to SpringApplication, which builds the context and its web
 * server.
 */
package com.fensalor.example;

import javax.servlet.http.HttpSession;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * A Spring Boot web application that runs on the embedded Fensalor server.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

	@GetMapping("/hello")
	public String hello(@RequestParam(defaultValue = "world") String name, HttpSession session) {
		Integer calls = (Integer) session.getAttribute("calls");
		// A new session has no attribute, so its first call stores 1; the third call in a session
		// reads 2 and stores 3.
		calls = (calls != null) ? calls + 1 : 1;
		session.setAttribute("calls", calls);
		return "Hello, " + name + "! Calls in this session: " + calls + "\n";
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

}
