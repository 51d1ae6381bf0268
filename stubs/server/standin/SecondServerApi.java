// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The second server's calls (vehicles, carrier, driver), the screenshot upload and the database
 * dump. Replies are "key::value###key::value" except the dump's. The caller sends username and
 * authcode: the authcode handed out by the last login of that user.
 */
class SecondServerApi {
    private final Store store;

    SecondServerApi(Store store) {
        this.store = store;
    }

    /** The user when username and authcode match, else null. */
    private UserRecord authorised(Request req) {
        UserRecord user = store.userByName(req.get("username"));
        if (user == null || user.authcode.isEmpty() || !user.authcode.equals(req.get("authcode")))
            return null;
        return user;
    }

    private static Reply failed(String operation, String reason) {
        return Reply.text(new KeyValues().put("operation", operation).put("result", "failed")
                .put("reason", reason).toString());
    }

    /**
     * Finds the Pridatra driver of an authorised request. The reply is set in failure[0] when
     * there is none.
     */
    private DriverRecord driverOf(Request req, String operation, Reply[] failure) {
        UserRecord user = authorised(req);
        if (user == null) {
            failure[0] = failed(operation, "authcodeinvalid");
            return null;
        }
        DriverRecord driver = user.isPridatra() ? store.driver(user.driverid) : null;
        if (driver == null)
            failure[0] = failed(operation, "not a Pridatra driver");
        return driver;
    }

    /** possiblevehicle: the vehicles of the driver's carrier. */
    Reply possibleVehicles(Request req) {
        String operation = "possiblevehicle";
        Reply[] failure = new Reply[1];
        DriverRecord driver = driverOf(req, operation, failure);
        if (driver == null)
            return failure[0];
        List<String> vehicles = new ArrayList<>();
        for (VehicleRecord vehicle : store.vehiclesOf(driver.carrierid)) {
            vehicles.add(vehicleText(vehicle));
        }
        return Reply.text(new KeyValues().put("operation", operation).put("result", "success")
                .put("vehicledetails", String.join("|", vehicles)).toString());
    }

    private static String vehicleText(VehicleRecord v) {
        List<String> pairs = new ArrayList<>();
        pairs.add(pair("vehiclename", v.vehiclename));
        pairs.add(pair("imei", v.imei));
        pairs.add(pair("bluetoothname", v.bluetoothname));
        pairs.add(pair("powerunitno", v.powerunitno));
        pairs.add(pair("vin", v.vin));
        pairs.add(pair("vintype", v.vintype));
        pairs.add(pair("trailernos", v.trailernos));
        pairs.add(pair("shippingdocno", v.shippingdocno));
        pairs.add(pair("servervehicleid", v.servervehicleid));
        pairs.add(pair("displayname", v.displayname));
        pairs.add(pair("currenteventid", v.currenteventid));
        pairs.add(pair("odo", v.odo));
        pairs.add(pair("enginehours", v.enginehours));
        pairs.add(pair("drivewyzesecuritycode", v.drivewyzesecuritycode));
        pairs.add(pair("drivewyzevehicleid", v.drivewyzevehicleid));
        pairs.add(pair("drivewyzecredentialid", v.drivewyzecredentialid));
        pairs.add(pair("vehicledrivewyzestatus", v.vehicledrivewyzestatus));
        pairs.add(pair("carrierid", v.carrierid));
        return String.join(",", pairs);
    }

    /** name=value, with the list's separators taken out of the value. */
    private static String pair(String name, Object value) {
        return name + "=" + KeyValues.clean(value).replaceAll("[,|=]", " ");
    }

    /** vehicleselected: records the driver's vehicle when it is linked with Pridatra. */
    Reply vehicleSelected(Request req) {
        String operation = "vehicleselected";
        Reply[] failure = new Reply[1];
        DriverRecord driver = driverOf(req, operation, failure);
        if (driver == null)
            return failure[0];
        String name = req.get("selectedvehicle").trim();
        VehicleRecord selected = null;
        for (VehicleRecord vehicle : store.vehiclesOf(driver.carrierid)) {
            if (vehicle.vehiclename.equals(name))
                selected = vehicle;
        }
        if (selected == null)
            return failed(operation, "vehicle not found");
        if (!selected.linked)
            return failed(operation, "not linked with Pridatra");
        driver.selectedvehicle = selected.vehiclename;
        driver.selectedvehicleid = selected.servervehicleid;
        driver.selectedutc = req.get("utc");
        store.save(Store.DRIVERS);
        return Reply.text(new KeyValues().put("operation", operation).put("result", "success").toString());
    }

    /** carrierdetails: the driver's carrier (carrierid, when sent, must be that carrier). */
    Reply carrierDetails(Request req) {
        String operation = "carrierdetails";
        Reply[] failure = new Reply[1];
        DriverRecord driver = driverOf(req, operation, failure);
        if (driver == null)
            return failure[0];
        int carrierid = req.getInt("carrierid", 0);
        CarrierRecord carrier = store.carrier(driver.carrierid);
        if (carrier == null || (carrierid != 0 && carrierid != driver.carrierid))
            return failed(operation, "carrier not found");
        return Reply.text(new KeyValues().put("operation", operation).put("result", "success")
                .put("name", carrier.name)
                .put("usdotnumber", carrier.usdotno)
                .put("address", carrier.address)
                .put("city", carrier.city)
                .put("state", carrier.state)
                .put("zip", carrier.zip)
                .put("testcarrier", carrier.testcarrier.equals("1") ? "1" : "0")
                .toString());
    }

    /** driverdetails: the driver's names and email (userid, when sent, must be that driver). */
    Reply driverDetails(Request req) {
        String operation = "driverdetails";
        Reply[] failure = new Reply[1];
        DriverRecord driver = driverOf(req, operation, failure);
        if (driver == null)
            return failure[0];
        int userid = req.getInt("userid", 0);
        if (userid != 0 && userid != driver.id)
            return failed(operation, "driver not found");
        return Reply.text(new KeyValues().put("operation", operation).put("result", "success")
                .put("firstname", driver.firstname)
                .put("lastname", driver.lastname)
                .put("email", driver.email)
                .toString());
    }

    /** updateprofile: stores firstname, lastname and email (driverid, when sent, must match). */
    Reply updateProfile(Request req) {
        String operation = "updateprofile";
        Reply[] failure = new Reply[1];
        DriverRecord driver = driverOf(req, operation, failure);
        if (driver == null)
            return failure[0];
        int driverid = req.getInt("driverid", 0);
        if (driverid != 0 && driverid != driver.id)
            return failed(operation, "driver not found");
        String firstname = req.get("firstname").trim();
        String lastname = req.get("lastname").trim();
        String email = req.get("email").trim();
        if (firstname.isEmpty() || lastname.isEmpty() || email.isEmpty())
            return failed(operation, "firstname, lastname and email are required");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return failed(operation, "invalid email");
        driver.firstname = firstname;
        driver.lastname = lastname;
        driver.email = email;
        store.save(Store.DRIVERS);
        return Reply.text(new KeyValues().put("operation", operation).put("result", "success").toString());
    }

    /**
     * saveuserscreenimage: stores the PNG as screenshots/<username>/<n>.png, n counting up from 1.
     */
    Reply saveScreenImage(Request req) {
        String operation = "saveuserscreenimage";
        UserRecord user = authorised(req);
        if (user == null)
            return failed(operation, "authcodeinvalid");
        DataUrl image = DataUrl.parse(req.get("image"));
        if (image == null || image.bytes.length == 0)
            return failed(operation, "invalid image");
        Path folder = store.dir.resolve("screenshots").resolve(safeName(user.username));
        try {
            Files.createDirectories(folder);
            int next = 1;
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.png")) {
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    try {
                        next = Math.max(next, Integer.parseInt(name.substring(0, name.length() - 4)) + 1);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            Store.writeAtomically(folder.resolve(next + ".png"), image.bytes);
        } catch (IOException e) {
            return failed(operation, "cannot store image");
        }
        return Reply.text(new KeyValues().put("operation", operation).put("result", "success").toString());
    }

    /** dump.php: stores the text as dumps/<username>.txt, replacing the last one. */
    Reply dump(Request req) {
        JsonObject reply = new JsonObject();
        String username = req.get("username").trim();
        if (username.isEmpty() || !req.has("dump")) {
            reply.addProperty("status", false);
            reply.addProperty("message", "username and dump are required");
            return Reply.json(reply);
        }
        try {
            Store.writeAtomically(store.dir.resolve("dumps").resolve(safeName(username) + ".txt"),
                    req.get("dump").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            reply.addProperty("status", false);
            reply.addProperty("message", "cannot store dump");
            return Reply.json(reply);
        }
        reply.addProperty("status", true);
        return Reply.json(reply);
    }

    /** A name usable as a file name: letters, digits, '.', '_' and '-' kept, others '_'. */
    static String safeName(String name) {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty() || safe.startsWith("."))
            safe = "_" + safe;
        return safe;
    }
}
