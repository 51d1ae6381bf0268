// Stand-in for the app's dispatch server and second server, which can't be had: see stubs/server/README.md.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The data the server keeps: JSON files under the data folder, read once at start and written back
 * whole after each change. Uploaded files go to images/, screenshots/ and dumps/ beside them.
 * Callers hold the lock of this object around each read-modify-write.
 */
class Store {
    static final String USERS = "users.json";
    static final String DRIVERS = "drivers.json";
    static final String CARRIERS = "carriers.json";
    static final String VEHICLES = "vehicles.json";
    static final String JOBS = "jobs.json";
    static final String MESSAGES = "messages.json";
    static final String REVIEWS = "reviews.json";

    final Path dir;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    List<UserRecord> users;
    List<DriverRecord> drivers;
    List<CarrierRecord> carriers;
    List<VehicleRecord> vehicles;
    List<JobRecord> jobs;
    List<SupportMessage> messages;
    List<ReviewRecord> reviews;

    Store(Path dir) {
        this.dir = dir;
    }

    synchronized void load() throws IOException {
        Files.createDirectories(dir);
        users = read(USERS, new TypeToken<List<UserRecord>>() { }.getType());
        drivers = read(DRIVERS, new TypeToken<List<DriverRecord>>() { }.getType());
        carriers = read(CARRIERS, new TypeToken<List<CarrierRecord>>() { }.getType());
        vehicles = read(VEHICLES, new TypeToken<List<VehicleRecord>>() { }.getType());
        jobs = read(JOBS, new TypeToken<List<JobRecord>>() { }.getType());
        messages = read(MESSAGES, new TypeToken<List<SupportMessage>>() { }.getType());
        reviews = read(REVIEWS, new TypeToken<List<ReviewRecord>>() { }.getType());
        for (JobRecord job : jobs) {
            // Lists or objects written as null in a hand-edited file are read as empty.
            if (job.images == null)
                job.images = new ArrayList<>();
            if (job.barcodes == null)
                job.barcodes = new ArrayList<>();
            if (job.client == null)
                job.client = new JobRecord.ClientRecord();
        }
    }

    private <T> List<T> read(String name, Type type) throws IOException {
        Path file = dir.resolve(name);
        if (!Files.exists(file))
            return new ArrayList<>();
        List<T> list = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), type);
        return list == null ? new ArrayList<>() : list;
    }

    /** Writes one list back to its file, through a temporary file so a reader never sees half. */
    synchronized void save(String name) {
        Object list;
        switch (name) {
            case USERS: list = users; break;
            case DRIVERS: list = drivers; break;
            case CARRIERS: list = carriers; break;
            case VEHICLES: list = vehicles; break;
            case JOBS: list = jobs; break;
            case MESSAGES: list = messages; break;
            case REVIEWS: list = reviews; break;
            default: throw new IllegalArgumentException(name);
        }
        try {
            writeAtomically(dir.resolve(name), (gson.toJson(list) + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException("cannot write " + name, e);
        }
    }

    static void writeAtomically(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(tmp, bytes);
        try {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- look-ups ----

    UserRecord userById(int serveruserid) {
        for (UserRecord user : users) {
            if (user.serveruserid == serveruserid)
                return user;
        }
        return null;
    }

    UserRecord userByName(String username) {
        if (username == null)
            return null;
        String name = username.trim();
        for (UserRecord user : users) {
            if (user.username.equals(name))
                return user;
        }
        return null;
    }

    DriverRecord driver(int id) {
        for (DriverRecord driver : drivers) {
            if (driver.id == id)
                return driver;
        }
        return null;
    }

    CarrierRecord carrier(int id) {
        for (CarrierRecord carrier : carriers) {
            if (carrier.id == id)
                return carrier;
        }
        return null;
    }

    List<VehicleRecord> vehiclesOf(int carrierid) {
        List<VehicleRecord> list = new ArrayList<>();
        for (VehicleRecord vehicle : vehicles) {
            if (vehicle.carrierid == carrierid)
                list.add(vehicle);
        }
        return list;
    }

    /** The job with that id if it belongs to that user, else null. */
    JobRecord job(int serveruserid, int jobid) {
        for (JobRecord job : jobs) {
            if (job.id == jobid && job.serveruserid == serveruserid)
                return job;
        }
        return null;
    }

    List<JobRecord> jobsOf(int serveruserid) {
        List<JobRecord> list = new ArrayList<>();
        for (JobRecord job : jobs) {
            if (job.serveruserid == serveruserid)
                list.add(job);
        }
        return list;
    }

    /** The next image id, one past the highest over all jobs. */
    int nextImageId() {
        int max = 0;
        for (JobRecord job : jobs) {
            for (JobRecord.ImageRecord image : job.images) {
                max = Math.max(max, image.id);
            }
        }
        return max + 1;
    }
}
