package clangformat;

import example.ExampleHost;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Test projects on disk, and the example host driven the way a user does. */
final class Projects {
  static final String BAD_CPP = "int main() {\nif (1) {\nreturn 1;\n}\n}\n";

  /** Writes the files, given as name and text pairs, into the folder. */
  static Path project(Path dir, String... files) throws Exception {
    for (int i = 0; i < files.length; i += 2) {
      Path file = dir.resolve(files[i]);
      Files.createDirectories(file.getParent());
      Files.writeString(file, files[i + 1]);
    }
    return dir;
  }

  /** What the example host prints for the commands, one a line. */
  static String run(Path dir, String... commands) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    try {
      ExampleHost.run(dir, new BufferedReader(new StringReader(String.join("\n", commands))));
    }
    finally {
      System.setOut(out);
    }
    return buffer.toString(StandardCharsets.UTF_8);
  }
}
