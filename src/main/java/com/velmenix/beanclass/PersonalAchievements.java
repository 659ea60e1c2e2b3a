package com.velmenix.beanclass;

// One finished trip in the dashboard lists: when it was, where it went, and what it saved
// (CO2, money, fuel) and the friends made on it
public class PersonalAchievements {
    private String time, date, co2, baseSum, place, name, fuel, friends;

    /**
     * All eight arguments are strings, kept as given and never parsed. Their order (time, date,
     * co2, baseSum, place, name, fuel, friends) is not checked by the compiler.
     */
    public PersonalAchievements(String time, String date, String co2, String baseSum, String place, String name, String fuel, String friends) {
        this.time = time;
        this.date = date;
        this.co2 = co2;
        this.baseSum = baseSum;
        this.place = place;
        this.name = name;
        this.fuel = fuel;
        this.friends = friends;
    }

    public String getTime() {
        return time;
    }

    public String getCo2() {
        return co2;
    }

    public String getBaseSum() {
        return baseSum;
    }

    public String getPlace() {
        return place;
    }

    public String getName() {
        return name;
    }

    public String getFuel() {
        return fuel;
    }

    public String getFriends() {
        return friends;
    }
}
