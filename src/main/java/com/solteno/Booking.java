package com.solteno;

/**
 * One row of the booking table: the user's credentials and whether an order is running ("true"
 * or "false").
 */
public class Booking {
    private String email;
    private String password;
    private String status;

    public Booking(String email, String password, String status) {
        this.email = email;
        this.password = password;
        this.status = status;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getStatus() {
        return status;
    }
}
